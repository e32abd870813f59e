package app.talvevio.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * One-off location sending and the location settings checks
 */
public class LocationUtils {

    /**
     * Sends the device's newest last known location to the server. When the server takes it,
     * its time is kept as pref updatetime and the app's screens are told to refresh.
     * @param ctx - context
     */
    public static void sendQuickLocation(Context ctx) {
        Location location = getLastLocation(ctx);
        if (location == null) return;

        final ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
        final Context appCtx = ctx.getApplicationContext();
        StringEntity entity;
        try {
            JSONObject json = newRequestJson(ctx);
            putLocation(json, location);
            entity = new StringEntity(XORencryption.encryptPurReqParam(json.toString())); // encrypted
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        KCHttpClient.post(ctx, "/location", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optInt("status") == 1) {
                    prefs.put("updatetime", System.currentTimeMillis());
                    appCtx.sendBroadcast(new Intent("kidcontrol.updatebroadcast"));
                }
            }
        });
    }

    /**
     * Offers the system location settings when both GPS and network location are off.
     * The caller limits it to once per 12 h (SharedPrefsHelper.showOrNotLctnDialog).
     * @param activity - the screen showing the dialog
     */
    public static void checkLocationSettings(final Activity activity) {
        if (isLocationAvailable(activity)) return;
        new AlertDialog.Builder(activity, R.style.MyAlertDialogSttngs)
                .setTitle(R.string.lctn_off_title)
                .setMessage(R.string.lctn_off_mssg)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.title_activity_settings, (dialog, i) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .show();
    }

    /**
     * @param ctx - context
     * @return true when GPS or network location is on
     */
    public static boolean isLocationAvailable(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @return JSON with the id, oid and sid every location request carries
     */
    public static JSONObject newRequestJson(Context ctx) throws JSONException {
        ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
        JSONObject json = new JSONObject();
        json.put("id", AppID.getAppID(ctx));
        json.put("oid", prefs.getInt("oid", -1));
        json.put("sid", prefs.getInt("sid", -1));
        return json;
    }

    /**
     * Puts lat, lon, acc and time (ms) of the location into json
     */
    private static void putLocation(JSONObject json, Location location) throws JSONException {
        json.put("lat", location.getLatitude());
        json.put("lon", location.getLongitude());
        json.put("acc", location.getAccuracy());
        json.put("time", location.getTime());
    }

    /**
     * @return the newest of the GPS, network and passive last known locations, null if none
     */
    private static Location getLastLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !Permissions.locationGranted(ctx)) return null;
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            //noinspection MissingPermission
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }
}
