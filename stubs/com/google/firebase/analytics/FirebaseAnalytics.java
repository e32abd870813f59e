// Stand-in for Firebase Analytics (com.google.firebase.analytics): events are written to the
// Android log, nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /** Event names. */
    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String LEVEL_UP = "level_up";

        private Event() {
        }
    }

    private FirebaseAnalytics() {
    }

    /**
     * The Context is ignored here.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params != null ? " " + params : ""));
    }
}
