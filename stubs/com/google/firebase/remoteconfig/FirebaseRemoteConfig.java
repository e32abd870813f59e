// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): no server is asked, so a
// fetch never brings new values and every value comes from the defaults XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Replaces the defaults with those of an XML resource of the form
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>},
     * read with the Context given to {@link FirebaseApp#initializeApp}.
     */
    public synchronized void setDefaults(int xmlRes) {
        mDefaults.clear();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlRes);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        mDefaults.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the defaults resource", e);
        } finally {
            parser.close();
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        // Unlike Firebase, the info holds only the settings: there is no fetch time or last fetch
        // status.
        return new FirebaseRemoteConfigInfo(mSettings);
    }

    /** Completes at once, successfully, with nothing new. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Firebase sends a request here; this stub makes none and ignores cacheExpirationSeconds.
        return Tasks.forResult(null);
    }

    /** @return false: there never are fetched values to activate */
    public boolean activateFetched() {
        // Firebase returns true when fetched values became active; here there never are any, so
        // values always come from the defaults.
        return false;
    }

    /** @return the default for the key read as a boolean ("true" or "1"); false if it has none */
    public synchronized boolean getBoolean(String key) {
        String value = mDefaults.get(key);
        if (value == null) {
            return false;
        }
        value = value.trim();
        // Only "true" (any case) or "1" count as true here, while Firebase also reads "t", "yes",
        // "y" and "on" as true.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
