/*
 * Fixed notification ids; because they differ, posting one never replaces the other.
 */
package app.talvevio.tools;

public class NotificationID {

	public static final int PERMANENT_NOTIFICATION_ID = 1001;

	public static final int UPDATE_NOTIFICATION_ID = 1002;
}
