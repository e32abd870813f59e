/*
 * Static helpers that read and write app settings through ImportTrayPreferences, creating a fresh
 * instance on each call, so the stored keys are the only shared state. Several time checks compare
 * System.currentTimeMillis() with the package install time from getFirstLaunchTime or with stored
 * timestamps. dailyNewVersionCheck decides when to call checkForUpdates, which asks the server for
 * the latest version code and posts a notification when the installed one is older. Other helpers
 * map stored choices to vibration patterns, sound URIs and string ids, and build an intent that
 * opens a store page.
 */
package app.talvevio.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.tools.AccInfoStruct;
import app.talvevio.tools.NotifyTools;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsHelper {

	public static String getMyServer(Context ctx) {
		return new ImportTrayPreferences(ctx).getString("srvr", "http://s4.server.example/");
	}

	public static boolean getPolicyConsentPref(Context ctx){
		return new ImportTrayPreferences(ctx).getBoolean("policy_consent", false);
	}

	public static void setPolicyConsentPref(Context ctx, boolean b){
		new ImportTrayPreferences(ctx).put("policy_consent", b);
	}

	public static void resetLastWatchAddTimePref(Context ctx){
		new ImportTrayPreferences(ctx).put("lastAddWatchTms", 0l);
	}

	public static boolean getPurchaseIsConfirmed(Context ctx, String Id) {
		ImportTrayPreferences pref = new ImportTrayPreferences(ctx);
		// Each purchase id is used directly as its own boolean key, so it reads false until
		// setPurchaseIsConfirmed has stored true under that id.
		return pref.getBoolean(Id, false);
	}

	public static void setPurchaseIsConfirmed(Context ctx, String Id) {
		new ImportTrayPreferences(ctx).put(Id, true);
	}
	
	public static AccInfoStruct getAccInfoPref(Context ctx) {
		// The stored string has the form type:date:email; the default "0:null:null" yields type 0
		// and the literal text "null" for both date and email.
		String str = new ImportTrayPreferences(ctx).getString("accStatInfo", "0:null:null");		
		// Only the first character is parsed as the type, so the type is a single digit;
		// substring(2) then drops that digit and the colon after it.
		int type = Integer.parseInt(String.valueOf(str.charAt(0)));
		str = str.substring(2);
		// The split happens at the first remaining colon: "1:x:y" gives type 1, date "x" and email
		// "y", and any further colons stay in the email part.
		int colonIndex = str.indexOf(":");
		String expDate = str.substring(0, colonIndex);
		String email = str.substring(colonIndex + 1);
		return new AccInfoStruct(type, expDate, email);
	}
	
	public static void putAccInfoPref(Context ctx, String str) {//type:date:email
		ImportTrayPreferences pref = new ImportTrayPreferences(ctx);
		pref.put("accStatInfo", str);
	}

	// Notify preferences
	public static long[] getNotifyVibratePref(Context context) {
		ImportTrayPreferences pref = new ImportTrayPreferences(context);
		long[] vibrate;
		// Patterns are {delay, vibrate} in milliseconds; stored 3 gives a 100 ms wait then 1000 ms
		// of vibration, and an unset or unknown value falls back to the 400 ms default.
		switch (pref.getInt("ntf_vibro", 1)) {
			case 0://no vibro
				vibrate = new long[] {0, 0};
				break;
			case 1://default vibro
				vibrate = new long[] {100, 400};
				break;
			case 2://short vibro
				vibrate = new long[] {100, 100};
				break;
			case 3://long vibro
				vibrate = new long[] {100, 1000};
				break;
			default:
				vibrate = new long[] {100, 400};
				break;
		}
		return vibrate;
	}

	public static Uri getNotifySoundUriFromPref(Context ctx) {
		ImportTrayPreferences pref = new ImportTrayPreferences(ctx);
		// The default is an android.resource URI for the bundled raw notification sound, used
		// until "ntf_sound" holds another URI string.
		String snd = pref.getString("ntf_sound", "android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_sound);
		return Uri.parse(snd);
	}

	public static int getIntervalStringId(int pos) {//use ctx.getString(r.id.) to get String from id. minutes: 1, 5, 15
		// Any position other than 0, 1 or 15 yields the five-minute string; the result is a
		// resource id, not text.
		int r = R.string.five_minutes;//5
		switch(pos) {
			case 0:
				r = R.string.interval0;
				break;
			case 1:
				r = R.string.one_minute;
				break;
			case 15:
				r = R.string.fifteen_minutes;
				break;
		}
		return r;
	}

	public static boolean lastUpdateMoreThan30min(Context ctx) {
		long lastUpdate = new ImportTrayPreferences(ctx).getLong("updatetime", 0);
		// A zero timestamp means no update time was ever recorded, which counts as not stale
		// rather than as overdue.
		if (lastUpdate == 0) {
			return false;
		}
		long currTime = System.currentTimeMillis();
		return currTime - lastUpdate > 1800000;//30min
	}

	public static long getFirstLaunchTime(Context ctx) {
		long result = 0;
		try {
			// firstInstallTime is in epoch milliseconds, the same scale as
			// System.currentTimeMillis in the callers; if the lookup fails, 0 is returned.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			result = info.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    public static boolean moreThan48hours(Context ctx) {
		long firstLaunchTime = getFirstLaunchTime(ctx);
		// 172800000 ms is 48 hours; if getFirstLaunchTime returned 0, the difference is the full
		// epoch time, so this check and the two below report true.
		return System.currentTimeMillis() - firstLaunchTime > 172800000;
	}
	
	public static boolean moreThan24hours(Context ctx) {
		long firstLaunchTime = getFirstLaunchTime(ctx);
		return System.currentTimeMillis() - firstLaunchTime > 86400000;
	}
	
	public static boolean moreThan30min(Context ctx) {
		long firstLaunchTime = getFirstLaunchTime(ctx);
		return System.currentTimeMillis() - firstLaunchTime > 1800000;
	}

	public static boolean showOrNotLctnDialog(Context ctx){//hidden 12hr
		ImportTrayPreferences pref = new ImportTrayPreferences(ctx);
		long launchTime = getFirstLaunchTime(ctx);
		// Until the dialog is first shown, the stored time defaults to the install time, so the
		// dialog becomes due 12 hours (43200000 ms) after install.
		long oldDialogShowTime = pref.getLong("askLctnSttngs", launchTime);
		long now = System.currentTimeMillis();
		boolean result = ((now - oldDialogShowTime) > 43200000l);
		// Storing now only when returning true restarts the 12-hour window from each showing.
		if (result) {
			pref.put("askLctnSttngs", now);
		}
		return result;
	}

	public static boolean createNewGoGo2Pref(Context ctx) {
		// Picks one of two variants at random and persists it; useGoOrGo2 reads it back and
		// returns false until this has run.
		boolean useGo2 = new Random().nextBoolean();
		new ImportTrayPreferences(ctx).put("gogo2", useGo2);
		return useGo2;
	}

	public static boolean useGoOrGo2(Context ctx) {
		return new ImportTrayPreferences(ctx).getBoolean("gogo2", false);//true - go2
	}

	public static void dailyNewVersionCheck(Context ctx) {
		ImportTrayPreferences pref = new ImportTrayPreferences(ctx);
		long launchTime = getFirstLaunchTime(ctx);
		boolean noUpdate = pref.getBoolean("updateLater", false);
		// Without a stored check time the install time is used, so the first check happens one day
		// after install.
		long lastCheckTime = pref.getLong("lstUpdtCheck", launchTime);
		long now = System.currentTimeMillis();
		// When updating was postponed, checks are skipped until 5 days (432000000 ms) after the
		// last check; then the flag is cleared, and because 5 days exceed one, the daily check
		// below runs at once.
		if (noUpdate) {
			if (now - lastCheckTime > 432000000l) {//more than 5 days, update pref updateLater and enable daily check
				pref.put("updateLater", false);
			} else {
				return;
			}
		}
		if (now - lastCheckTime > 86400000) {
			// The timestamp is stored before the request, so a failed request is not retried until
			// another day has passed.
			pref.put("lstUpdtCheck", now);
			checkForUpdates(ctx);
		}
	}

	private static void checkForUpdates(final Context ctx) {
		RequestParams params = new RequestParams();
		// The request sends the single parameter p=a; the JSON reply is read for the keys "v", "t"
		// and "d".
		params.put("p", "a");
		KCHttpClient.versionGet(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int newV = 0;
				String title = "";
				String desc = "";
				try {
					// If "v" is missing or not an int, newV stays 0 and the comparison below
					// cannot trigger a notification.
					newV = response.getInt("v");
					title = response.getString("t");
					desc = response.getString("d");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int version = 0;
				try {
					PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
					// If the lookup fails, version stays 0, so any positive server version
					// triggers the notification.
					version = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (version < newV) {
					NotifyTools.showUpdateNotification(ctx);
				}
			}

			// Failures are ignored; the next attempt waits for the next day gate in
			// dailyNewVersionCheck.
			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			}

		});
	}

	public static Intent rateIntentForUrl(Context ctx, String url) {
		// A url U becomes U?id= followed by the package name, so the same helper serves any store
		// page that takes the package as an id parameter.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, ctx.getPackageName())));
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		// NEW_DOCUMENT is the API 21 flag and CLEAR_WHEN_TASK_RESET its older counterpart; with
		// NO_HISTORY, the opened page is not kept in the back stack once the user leaves it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}
		intent.addFlags(flags);
		return intent;
	}
}
