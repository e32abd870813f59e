// Stand-in for Firebase Instance ID (com.google.firebase.iid): no messaging service is asked; the
// token is a random one made once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        mToken = token.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** @return a successful Task holding this process's token */
    public Task<InstanceIdResult> getInstanceId() {
        // Unlike Firebase, which asks its servers, this Task is already complete, and its random
        // token is new in every process.
        return Tasks.forResult(new InstanceIdResult(mToken));
    }
}
