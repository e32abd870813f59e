// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): ad events. As no ad ever
// loads, the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The user closed a shown ad. */
    public void onAdClosed() {
    }
}
