package com.dravodex.gynoid;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/** A test against a fresh stand-in server, with the app's singletons reset. */
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void stopHost() {
        server.stop();
    }
}
