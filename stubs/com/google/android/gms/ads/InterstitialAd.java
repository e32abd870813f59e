// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): a full-screen ad
// that never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;

    /**
     * The Context is ignored.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Asks for nothing: no ad ever loads. */
    public void loadAd(AdRequest request) {
    }

    /** @return false: no ad is ever loaded */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing, as nothing is loaded. */
    public void show() {
        Log.w("InterstitialAd", "show() called but no ad is loaded for " + mAdUnitId);
    }
}
