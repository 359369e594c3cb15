package com.dravodex.gynoid;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own TabActivity and TabHost shadows replace the platform's tabs with a fake that
 * has no tab content; these empty shadows put the platform's real code back, as a phone runs it.
 */
public class RealTabs {
    @Implements(TabActivity.class)
    public static class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
