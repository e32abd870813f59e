package app.talvevio.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm of AlarmManagerUtils: sends the device's location
 */
public class LocationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationUtils.sendQuickLocation(context);
    }
}
