// Stand-in for Firebase Remote Config's info object (com.google.firebase.remoteconfig): what
// FirebaseRemoteConfig.getInfo() returns.
package com.google.firebase.remoteconfig;

/**
 * Unlike Firebase's class, this holds no fetch time or fetch status, only the settings.
 */
public final class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings mConfigSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        mConfigSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
