/*
 * Checks at run time whether this app holds the permissions for location, sending SMS and reading
 * the phone state; nothing is requested here.
 */
package app.talvevio.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class Permissions {

	public static boolean locationGranted(Context ctx) {
		// Either fine or coarse location is enough to count as granted.
		return granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean smsGranted(Context ctx) {
		return granted(ctx, Manifest.permission.SEND_SMS);
	}

	public static boolean phoneGranted(Context ctx) {
		return granted(ctx, Manifest.permission.READ_PHONE_STATE);
	}

	private static boolean granted(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
