/*
 * Bridges JavaScript in the app's WebView to native code, with each exposed method doing one of
 * three things. Some read stored values through ImportTrayPreferences or the account info from
 * SharedPrefsHelper and return them to the page. Others start an activity with extras, or send a
 * "kidcontrol.updatebroadcast" broadcast whose boolean extra tells a receiver which UI action to
 * take. The only state shared between methods is the Context given at construction. The
 * premium-related methods all branch on accStatus: 0 counts as not premium, and any value above 0
 * counts as premium.
 */
package app.talvevio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;

import java.util.Locale;

/**
 * Interface exposed to JavaScript running in the app's WebView, letting the page call back into the app.
 */
public class KCWebAppInterface {

    /**
     * Context used for every broadcast, activity start and preference read; it is set once by the
     * constructor.
     */
    private Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    KCWebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showSnack(String text, int color){
        // All UI-event methods share this action string, and the receiver tells requests apart by
        // which boolean extra is set ("show_snack" here).
        Intent broadcast_intent = new Intent("kidcontrol.updatebroadcast");
        broadcast_intent.putExtra("show_snack", true);
        broadcast_intent.putExtra("mssg", text);
        broadcast_intent.putExtra("color", color);
        mContext.sendBroadcast(broadcast_intent);
    }

    @JavascriptInterface
    public void showSnackVsAction(String text, int color, int action){
        Intent broadcast_intent = new Intent("kidcontrol.updatebroadcast");
        broadcast_intent.putExtra("show_snack", true);
        broadcast_intent.putExtra("mssg", text);
        broadcast_intent.putExtra("color", color);
        // Unlike showSnack, this also passes action_code so the receiver can attach an action to
        // the snack.
        broadcast_intent.putExtra("action_code", action);
        mContext.sendBroadcast(broadcast_intent);
    }

    @JavascriptInterface
    public boolean isParent(){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Defaults to true when the key was never stored, so a device with no saved role reports
        // as parent.
        return prefs.getBoolean("isParent", true);
    }

    @JavascriptInterface
    public int getOid(){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // -1 means the key is absent; getSid uses the same convention.
        return prefs.getInt("oid", -1);
    }

    @JavascriptInterface
    public int getSid(){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        return prefs.getInt("sid", -1);
    }

    @JavascriptInterface
    public void openSmsLocationAcivity(String name, int sid, int oid){
        Intent intent = new Intent(mContext, SmsLocationActivity.class);
        intent.putExtra("extraName", name);
        intent.putExtra("sid", sid);
        intent.putExtra("oid", oid);
        // CLEAR_TOP: if SmsLocationActivity is already in the task, the activities above it are
        // cleared instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void navigationToLatLon(float lat, float lon){
        String req = "geo:0,0?q=%f,%f";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Locale.ENGLISH forces a dot decimal separator, e.g. lat 55.5f and lon 37.25f give
        // "geo:0,0?q=55.500000,37.250000"; a comma locale would give "55,500000" and break the
        // comma-separated pair.
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, req, lat, lon)));
        try{
            // Fails when no installed app handles geo URIs; the exception is only logged.
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void startBuyPremium(){
        // Only accounts with accStatus 0 reach the purchase screen; any other status makes this a
        // no-op.
        if(SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0){
            mContext.startActivity(new Intent(mContext, PremiumActivity.class));
        }
    }

    @JavascriptInterface
    public void startBuyPremiumWithFlag(String premSource){
        if(SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0){
            Intent i = new Intent(mContext, PremiumActivity.class);
            i.putExtra("discountFlag", premSource);
            mContext.startActivity(i);
        }
    }

    @JavascriptInterface
    public boolean isPremium(){
        return SharedPrefsHelper.getAccInfoPref(mContext).accStatus > 0;
    }

    @JavascriptInterface
    public void startBuyPremium(int from){
        // Same gate as startBuyPremium(); the caller's int is passed on as iAmFrom.
        if(SharedPrefsHelper.getAccInfoPref(mContext).accStatus == 0){
            Intent i = new Intent(mContext, PremiumActivity.class);
            i.putExtra("iAmFrom", from);
            mContext.startActivity(i);
        }
    }

    @JavascriptInterface
    public void startAddDeviceActivity(){
        Intent intent = new Intent(mContext, AddDeviceActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the current task with AddDeviceActivity, so
        // Back does not return to the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public boolean isBannerVisible(){
        // The banner shows only when accStatus is 0 and kcRmAdsPref is not true; e.g. status 0
        // with kcRmAdsPref unset returns true.
        if(SharedPrefsHelper.getAccInfoPref(mContext).accStatus != 0) return false;
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        return !prefs.getBoolean("kcRmAdsPref", false);
    }

    @JavascriptInterface
    public int getVersionCode(){
        return BuildConfig.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName(){
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public String getPhoneInfo(){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // The account part falls back to an empty string when no email is stored.
        return "App ("+mContext.getPackageName()+
                "), App ver ("+BuildConfig.VERSION_NAME+
                "), Acc ("+prefs.getString("email", "")+
                "), Device ("+AppID.getDeviceName()+
                "), Android ver ("+ AppID.getAndroidVersion()+")";
    }

    @JavascriptInterface
    public void openLink(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_DOCUMENT exists from API 21 (LOLLIPOP); older devices get CLEAR_WHEN_TASK_RESET
        // instead, and both branches add NO_HISTORY and MULTIPLE_TASK.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void changeAvatar(int oid, int sid){
        Intent broadcast_intent = new Intent("kidcontrol.updatebroadcast");
        broadcast_intent.putExtra("change_avatar", true);
        broadcast_intent.putExtra("oid", oid);
        broadcast_intent.putExtra("sid", sid);
        mContext.sendBroadcast(broadcast_intent);
    }

    @JavascriptInterface
    public void changeAccountType(String accNumber){
        // The premium and banner checks read account info back through getAccInfoPref.
        SharedPrefsHelper.putAccInfoPref(mContext, accNumber);
    }

    @JavascriptInterface
    public void showAd(){
        Intent broadcast_intent = new Intent("kidcontrol.updatebroadcast");
        broadcast_intent.putExtra("show_ad", true);
        mContext.sendBroadcast(broadcast_intent);
    }

    @JavascriptInterface
    public void makeCall(String phoneNumber){
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    @JavascriptInterface
    public void resendToken(){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // The default of 0 makes the first call always pass the check below.
        long lastTime = prefs.getLong("lastResendTokenCall", 0);
        // Enqueues at most once per hour: with the last call at t, a call at t+30 min does
        // nothing, while one at t+61 min enqueues and stores the new time.
        if(System.currentTimeMillis()-lastTime > 60*60*1000){ // 1 hour
            FcmRegistrationService.enqueueWork(mContext);
            prefs.put("lastResendTokenCall", System.currentTimeMillis());
        }
    }

    @JavascriptInterface
    public void onOffTrackerNotification(boolean isOn){
        Intent broadcast_intent = new Intent("kidcontrol.updatebroadcast");
        // Exactly one of the two extras is set, chosen by isOn.
        broadcast_intent.putExtra(isOn ? "onTrackerNotify" : "offTrackerNotify", true);
        mContext.sendBroadcast(broadcast_intent);
    }

    @JavascriptInterface
    public void onDataZones(String z){
        ImportTrayPreferences prefs = new ImportTrayPreferences(mContext);
        // Stays -1 when z is null or not an integer, since parseInt throws NumberFormatException
        // in both cases.
        int zoneCount = -1;
        try{
            zoneCount = Integer.parseInt(z);
        }catch (NumberFormatException e){
            //ignored
        }
        // Stored even when it is -1, so the preference also records an unknown count.
        prefs.put("kcGfncsAmnt", zoneCount);
        // unknown or non-zero zone count: mark both geofence notifications as shown
        if(zoneCount == -1 || zoneCount > 0){
            prefs.put("kcGfNtfShwd1", true);
            prefs.put("kcGfNtfShwd2", true);
        }
    }
}
