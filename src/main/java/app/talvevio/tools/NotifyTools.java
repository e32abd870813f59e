/*
 * Creates the app's two notification channels and builds the notifications posted to them: an
 * ongoing one for the running tracker, which the caller posts itself, and an update notice that
 * this class posts. On API 26 and later createNotificationsChannels must run first, since each
 * notification is built for one of those channel ids and cannot show without its channel.
 */
package app.talvevio.tools;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.talvevio.R;
import app.talvevio.prefs.SharedPrefsHelper;

public class NotifyTools {

	private static final String TRACKER_CHANNEL_ID = "tracker";
	private static final String UPDATE_CHANNEL_ID = "update";

	/**
	 * Uses API 26 classes, so callers must check the SDK level first; creating a channel that
	 * already exists does not change its importance.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void createNotificationsChannels(Context ctx) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		// Low importance: the permanent tracker notification appears without sound.
		manager.createNotificationChannel(new NotificationChannel(TRACKER_CHANNEL_ID,
				ctx.getString(R.string.tracker_channel_name), NotificationManager.IMPORTANCE_LOW));
		manager.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL_ID,
				ctx.getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
	}

	/** The permanent notification of the running tracker; a tap opens the app. */
	public static Notification getForegroundNotification(Context ctx, String text) {
		// The package's launch intent opens the app as the launcher would.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// FLAG_IMMUTABLE: the intent is sent exactly as it is built here.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// Ongoing, so the user cannot swipe it away while the tracker runs.
		return new NotificationCompat.Builder(ctx, TRACKER_CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pi)
				.setOngoing(true)
				.build();
	}

	/** Tells that a newer version is out; a tap opens the store page. */
	public static void showUpdateNotification(Context ctx) {
		// The store intent comes from SharedPrefsHelper with the market details URL.
		Intent intent = SharedPrefsHelper.rateIntentForUrl(ctx, "market://details");
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// Auto-cancel: a tap also removes the notice.
		Notification notification = new NotificationCompat.Builder(ctx, UPDATE_CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(ctx.getString(R.string.update_title))
				.setContentText(ctx.getString(R.string.update_text))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		// Posting under the same id replaces any earlier update notice instead of stacking them.
		NotificationManagerCompat.from(ctx).notify(NotificationID.UPDATE_NOTIFICATION_ID, notification);
	}
}
