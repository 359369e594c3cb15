// Stand-in for the AdSense for Mobile Apps view, which no registry serves. It fetches no ads: it
// shows the keywords of the spec it is given.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GoogleAdView extends TextView {

    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAds(AdSenseSpec spec) {
        setText(spec.getKeywords());
    }
}
