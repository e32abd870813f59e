/*
 * Sets up services for the whole process at start: Firebase, AdMob, a one-time server lookup of
 * oid and sid, and Remote Config. The static getOidSidRequest runs only while the "isSidOidAdded"
 * preference is false and phone permission and a connection are present, so once it stores a
 * result it is not sent again. Remote Config is fetched asynchronously and its value copied into
 * the "adv_speed_filter_on" preference. The instance also owns one interstitial ad and the
 * permanent tracker notification, whose shown or hidden state is kept in "showTrackerNotify".
 */
package app.talvevio;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;

import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.security.ParamsJuggler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomApplication extends MultiDexApplication
{
    public long mLastPause;
    private static final String TAG = "MY_APP";
    private Notification mTrackerNotification;
    private ImportTrayPreferences mAppPrefs;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private String SPEED_FILTER_CONFIG_KEY = "speed_filter";

    /**
     * Created lazily by loadInterstitial and reused for every later load.
     */
    private InterstitialAd mInterstitialAd = null;

    private Context mContext;

    /**
     * When no ad is ready this only starts a load and shows nothing, so a caller must call again
     * later to show an ad.
     */
    public void showInterstitial(){

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();

        } else {

            loadInterstitial();
        }
    }

    public void loadInterstitial() {

        if (mInterstitialAd == null) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(BuildConfig.INTERSTITIAL_AD_UNIT_ID);
            mInterstitialAd.setAdListener( new AdListener() {

                   @Override
                   public void onAdClosed() {

                       super.onAdClosed();

                       // Tells receivers of this action that the ad was closed, through the
                       // "adClosed" extra.
                       Intent allowAdIntent = new Intent("kidcontrol.updatebroadcast");
                       allowAdIntent.putExtra("adClosed", true);
                       sendBroadcast(allowAdIntent);
                   }
               });
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

        } else {

            // Loads again only when no ad is waiting, so repeated calls keep an ad that is already
            // loaded.
            if (!mInterstitialAd.isLoaded()) {

                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        }
    }

    /**
     * Static so it works with any Context; its results go only into preferences.
     */
    public static void getOidSidRequest(Context context) {

        final ImportTrayPreferences prefs = new ImportTrayPreferences(context);

        RequestParams params = ParamsJuggler.juggleGetSrvrParams(AppID.getAppID(context));

        KCHttpClient.get(context, "/check", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {

                // nothing to do here
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // getInt throws when a key is missing, so a response that lacks status, oid or
                    // sid stores nothing.
                    int status = response.getInt("status");
                    int oid = response.getInt("oid");
                    int sid = response.getInt("sid");

                    // Only status 3 saves the ids, and setting isSidOidAdded stops onCreate from
                    // sending this request again.
                    if (status == 3) {

                        prefs.put("oid", oid);
                        prefs.put("sid", sid);
                        prefs.put("isSidOidAdded", true);
                    }

                } catch (JSONException e) {
                    // nothing to do here
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {

                // nothing to do here
            }
        });
    }

    @Override
    public void onCreate(){

        super.onCreate();

        mContext = getApplicationContext();

        mAppPrefs = new ImportTrayPreferences(getApplicationContext());

        mLastPause = 0;

        FirebaseApp.initializeApp( this );

        MobileAds.initialize( this, BuildConfig.ADMOB_APP_ID );

        // All three conditions must hold; if any fails, the request waits for a later start.
        if (!mAppPrefs.getBoolean("isSidOidAdded", false)
                && Permissions.phoneGranted(getApplicationContext())
                && ConnUtil.checkConn(getApplicationContext())) {

            getOidSidRequest(getApplicationContext());
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // The defaults give getBoolean a value before any fetch succeeds.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();


        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        fetchParams();
    }

    private void fetchParams(){

        // In seconds; onCreate turns developer mode off, so this stays at 7200 rather than
        // dropping to 0.
        long cacheExpiration = 7200; // 2 h

        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {

                        mFirebaseRemoteConfig.activateFetched();

                    }

                    // Runs even after a failed fetch, so the preference then takes the last
                    // activated value or the default.
                    applyRemoteConfig();
                });
    }

    private void applyRemoteConfig(){

        boolean speedFilter = mFirebaseRemoteConfig.getBoolean(SPEED_FILTER_CONFIG_KEY);

        mAppPrefs.put("adv_speed_filter_on", speedFilter);
    }

    /**
     * Builds the notification again on each call and posts it under one fixed id, so repeated
     * calls replace it rather than stack copies.
     */
    public void showPermanentNotification(){

        mTrackerNotification =
                NotifyTools.getForegroundNotification(mContext,
                        getString(R.string.service_status_running));

        NotificationManagerCompat notManager =  NotificationManagerCompat.from(this);

        notManager.notify(NotificationID.PERMANENT_NOTIFICATION_ID,
                mTrackerNotification);

        mAppPrefs.put("showTrackerNotify", true);
    }

    public void resumePermanentNotification(){

        // The default is true, so on a first run the notification shows until
        // hidePermanentNotification stores false.
        if(mAppPrefs.getBoolean("showTrackerNotify", true)) {

            showPermanentNotification();
        }
    }

    public void hidePermanentNotification(){

        // Only showPermanentNotification sets mTrackerNotification, so cancel runs only if the
        // notification was shown in this process; the preference is set to false either way.
        if(mTrackerNotification != null) {

            NotificationManagerCompat notManager =  NotificationManagerCompat.from(this);

            notManager.cancel(NotificationID.PERMANENT_NOTIFICATION_ID);
        }

        mAppPrefs.put("showTrackerNotify", false);
    }

    public Context getContext(){
        return  mContext;
    }
}
