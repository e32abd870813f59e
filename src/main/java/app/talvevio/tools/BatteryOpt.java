/*
 * Tells whether the system may restrict this app in the background to save battery.
 */
package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class BatteryOpt {

	/** @return true when the system's battery optimization applies to this app */
	public static boolean isEnabled(Context ctx) {
		// Before API 23 there is no per-app optimization list to check, so false is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager also gives false.
		return pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
	}
}
