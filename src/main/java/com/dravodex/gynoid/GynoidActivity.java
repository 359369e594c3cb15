package com.dravodex.gynoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class GynoidActivity extends Activity {

    public static final String flurryKey = "YOUR_FLURRY_API_KEY";
    public static Drawable waveDrawable = null;
    
    public static Drawable getWaveBGDrawable(Context context) {
        
        if (waveDrawable == null) {
            waveDrawable = context.getResources().getDrawable(R.drawable.bg_wave);
        }
        return waveDrawable;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
    }
    
    // The session starts on each start, so a return after onStop is tracked as well.
    public void onStart() {
        super.onStart();
        
        FlurryAgent.onStartSession(this, flurryKey);
    }
    
    public void onStop() {
        
        FlurryAgent.onEndSession(this);
        
        super.onStop();
    }

    public void onDestroy() {
        if (waveDrawable != null) {
            waveDrawable.setCallback(null);
        }
        super.onDestroy();
    }
    
    public void onLowMemory() {
        super.onLowMemory();
        int released = SQLiteDatabase.releaseMemory();
        Log.d("Gynoid Activity", "SQLite memory released: "+released);
    }
    
    @Override
    public void startActivity(Intent intent) {
        if (forwardsSearchIntents()) {
            Intent myIntent = getIntent();
            String myAction = myIntent.getAction();
            if (intent.getAction() == null  && myAction != null && myAction.equals("android.intent.action.MEDIA_SEARCH")) {
                intent.setAction("android.intent.action.MEDIA_SEARCH");
                // Pass on our intent's extras along with the media search action
                intent.putExtras(myIntent);
            }
        }
        super.startActivity(intent);
    }
    
    // Some activities forward a media search intent to activities started
    // with an intent that has no action.
    protected boolean forwardsSearchIntents() {
        return false;
    }
    
}
