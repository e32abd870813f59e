// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): no link service is asked;
// the link that opened the app (the intent's data) is handed on as it is.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks sInstance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDynamicLinks();
        }
        return sInstance;
    }

    /** @return a successful Task with the link data of an intent carrying a link, or null for one carrying none */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data URI counts as a link and nothing is resolved, and the Task comes back already
        // complete.
        return Tasks.forResult(intent == null || intent.getData() == null ? null : new PendingDynamicLinkData());
    }
}
