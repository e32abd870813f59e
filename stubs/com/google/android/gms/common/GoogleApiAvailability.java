// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common): the
// stand-in services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** @return {@link ConnectionResult#SUCCESS} */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** @return false: the stand-in knows no way for the user to resolve an error */
    public boolean isUserResolvableError(int errorCode) {
        // The library answers true for errors such as missing or outdated Play services, but this
        // stub never does.
        return false;
    }

    /** @return a plain dialog naming the error code */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
