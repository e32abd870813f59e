package app.talvevio.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

/**
 * The repeating alarm that sends the device's location every intervalInMinutes
 */
public class AlarmManagerUtils {

    /**
     * Cancels the alarm and, unless location sending is off (pref offMode), sets it again
     * with the current interval. An interval of 0 (continuous) fires every minute,
     * the shortest repeat the system allows.
     * @param ctx - context
     */
    public static void restartAlarms(Context ctx) {
        cancelAlarms(ctx);
        ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
        if (prefs.getBoolean("offMode", false)) return;

        long interval = Math.max(1, prefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL)) * 60000L;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, getAlarmIntent(ctx));
        }
    }

    /**
     * @param ctx - context
     */
    public static void cancelAlarms(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getAlarmIntent(ctx));
        }
    }

    private static PendingIntent getAlarmIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, LocationAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
