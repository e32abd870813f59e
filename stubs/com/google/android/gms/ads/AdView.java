// Stand-in for Google Mobile Ads' banner AdView (com.google.android.gms.ads): an empty frame that
// can sit in a layout; no ad ever loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * Only the layout constructor exists, so no AdView can be built in code.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: there is no ad to show. */
    public void loadAd(AdRequest request) {
    }
}
