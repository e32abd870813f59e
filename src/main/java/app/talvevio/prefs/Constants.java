/*
 * Holds app-wide defaults for the location send interval and for notifications, plus one fixed
 * integer code.
 */
package app.talvevio.prefs;

public class Constants {

	/** Location send interval in minutes. */
	public static final int DEFAULT_INTERVAL = 5;

	public static final boolean DEFAULT_RECEIVENOTIFICATION = true;

	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
