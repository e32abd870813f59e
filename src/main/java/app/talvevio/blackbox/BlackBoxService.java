package app.talvevio.blackbox;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import app.talvevio.location.LocationUtils;
import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The black box, started when the app closes with pref kcBboxIsOn set: while there is
 * no connection it keeps the device's locations in BlackBoxRecords; with a connection
 * it sends the kept ones to the server (POST /location) and deletes them.
 */
public class BlackBoxService extends Service implements LocationListener {

    private ImportTrayPreferences mAppPrefs;
    private BlackBoxRecords mRecords;
    private boolean mSending = false;

    /**
     * @param ctx - context
     * @return true if the black box service runs now
     */
    public static boolean isServiceRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        //noinspection deprecation
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (BlackBoxService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppPrefs = new ImportTrayPreferences(this);
        mRecords = new BlackBoxRecords(this);
        mRecords.open();
        if (!Permissions.locationGranted(this)) {
            stopSelf();
            return;
        }
        long interval = Math.max(1, mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL)) * 60000L;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                //noinspection MissingPermission
                lm.requestLocationUpdates(provider, interval, 0, this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        mRecords.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mAppPrefs.getBoolean("kcBboxIsOn", false)) {
            stopSelf();
        } else if (!ConnUtil.checkConn(this)) {
            mRecords.addRecord(location);
        } else if (!mSending) {
            sendRecords();
        }
    }

    /**
     * Sends the kept records in one request; those the server took are deleted
     */
    private void sendRecords() {
        StringEntity entity;
        try {
            JSONArray records = mRecords.readAllRecords();
            if (records.length() == 0) return;
            JSONObject json = LocationUtils.newRequestJson(this);
            json.put("locations", records);
            entity = new StringEntity(XORencryption.encryptPurReqParam(json.toString())); // encrypted
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mSending = true;
        KCHttpClient.post(this, "/location", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mSending = false;
                if (response.optInt("status") == 1) {
                    mRecords.deleteReadRecords();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mSending = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mSending = false;
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
