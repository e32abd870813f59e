// Stand-in for Firebase's FirebaseApp (com.google.firebase): no Firebase project is reached; it only
// keeps the application Context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Makes (or replaces) the default app for the given Context. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null here, since no project options are read; the library returns null when none
        // are found.
        sDefault = new FirebaseApp(context);
        return sDefault;
    }

    /** @throws IllegalStateException if {@link #initializeApp(Context)} was never called */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call initializeApp(Context) first");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
