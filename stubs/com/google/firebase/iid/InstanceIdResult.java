// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase.iid): the push token.
package com.google.firebase.iid;

/**
 * Firebase's version is an interface that also offers getId(); this stub has none.
 */
public final class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
