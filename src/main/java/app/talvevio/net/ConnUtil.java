/*
 * Answers whether the device has a usable network right now, asking the system connectivity
 * service on every call with nothing cached.
 */
package app.talvevio.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnUtil {

	/** @return true when the device has a connected network */
	public static boolean checkConn(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is present but still connecting counts as not connected.
		return info != null && info.isConnected();
	}
}
