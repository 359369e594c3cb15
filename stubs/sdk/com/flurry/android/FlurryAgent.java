// Stand-in for the Flurry analytics SDK, which no registry serves: the two calls the app makes.
// It keeps the open sessions per context and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final Map<Context, String> sessions = new HashMap<Context, String>();

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.put(context, apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
    }
}
