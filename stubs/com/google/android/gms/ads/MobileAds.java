// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // Only logs; the library starts the ads SDK.
        Log.i("MobileAds", "ads stand-in: no ads are served for " + applicationId);
    }
}
