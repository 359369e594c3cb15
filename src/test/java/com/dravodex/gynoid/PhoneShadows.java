package com.dravodex.gynoid;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Where Robolectric's shadows do less than a phone, these put the phone's behaviour back.
 * Robolectric's own TabActivity and TabHost shadows replace the platform's tabs with a fake that
 * has no tab content; the empty tab shadows run the platform's real code instead.
 */
public class PhoneShadows {
    @Implements(TabActivity.class)
    public static class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A phone's widget host updates every widget of a provider when it is named. */
    @Implements(android.appwidget.AppWidgetManager.class)
    public static class WidgetHost extends org.robolectric.shadows.ShadowAppWidgetManager {
        @org.robolectric.annotation.Implementation
        protected void updateAppWidget(android.content.ComponentName provider, android.widget.RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
