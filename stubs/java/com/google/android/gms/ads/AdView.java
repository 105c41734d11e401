// Stand-in for Google Mobile Ads' AdView: a banner inflated from XML; loadAd shows a plain
// test ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        TextView text = new TextView(getContext());
        text.setText("Test ad");
        text.setGravity(Gravity.CENTER);
        removeAllViews();
        addView(text);
    }
}
