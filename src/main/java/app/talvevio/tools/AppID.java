/*
 * Gives a stable id for this install and describes the device and its system version as text.
 */
package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.talvevio.prefs.ImportTrayPreferences;

import java.util.UUID;

/**
 * Identifies this install to the server: the device's ANDROID_ID, or a random id kept in the
 * preferences where the device gives none.
 */
public class AppID {

	private static final String APP_ID_PREF = "appId";

	public static String getAppID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty ANDROID_ID falls through to the stored id.
		if (id != null && !id.isEmpty()) {
			return id;
		}
		ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
		id = prefs.getString(APP_ID_PREF, "");
		if (id.isEmpty()) {
			// A new id is 32 hex digits, the random UUID without its four dashes; it is stored so
			// later calls return the same value.
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.put(APP_ID_PREF, id);
		}
		return id;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Case is ignored: manufacturer X with model x 10 gives x 10, while with model Y2 it gives
		// X Y2.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}

	public static String getAndroidVersion() {
		// For example 9 (API 28).
		return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}
}
