package com.dravodex.gynoid;

import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceInterface;

import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

/** A test that plays: SoundService created and its binder handed to the activities. */
public abstract class PlayerTest extends ServerTest {
    protected ServiceController<SoundService> service;
    protected SoundServiceInterface binder;
    protected PlaybackActivity player;

    @Before
    public void startService() {
        service = TestHost.startSoundService();
        binder = TestHost.binder(service);
    }
}
