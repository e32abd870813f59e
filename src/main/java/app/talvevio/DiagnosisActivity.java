package app.talvevio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import app.talvevio.location.LocationUtils;
import app.talvevio.net.ConnUtil;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.BatteryOpt;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.TimestampTools;

/**
 * Shows what can stop the location updates (connection, location, offline mode,
 * battery optimisation) with a fix for each, and the last update time
 * (highlighted with extra old_last_upd)
 */
public class DiagnosisActivity extends LockActivity {

    private ImportTrayPreferences mAppPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        mAppPrefs = new ImportTrayPreferences(this);
    }

    /**
     * Checks again on every return, e.g. from a settings screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean conn = ConnUtil.checkConn(this);
        setRow(R.id.diag_conn_txt, R.id.diag_conn_bttn, conn ? R.string.diag_conn_ok : R.string.diag_conn_bad, !conn);

        boolean granted = Permissions.locationGranted(this);
        boolean available = LocationUtils.isLocationAvailable(this);
        setRow(R.id.diag_lctn_txt, R.id.diag_lctn_bttn, !granted ? R.string.diag_lctn_denied
                : available ? R.string.diag_lctn_ok : R.string.diag_lctn_off, !granted || !available);

        boolean offMode = mAppPrefs.getBoolean("offMode", false);
        setRow(R.id.diag_offmode_txt, R.id.diag_offmode_bttn, offMode ? R.string.diag_offmode_on : R.string.diag_offmode_off, offMode);

        boolean batOpt = BatteryOpt.isEnabled(this);
        setRow(R.id.diag_battery_txt, R.id.diag_battery_bttn, batOpt ? R.string.diag_battery_on : R.string.diag_battery_off, batOpt);

        long updatetime = mAppPrefs.getLong("updatetime", 0L);
        TextView lastUpd = findViewById(R.id.diag_last_upd_txt);
        lastUpd.setText(getString(R.string.diag_last_upd, updatetime == 0L
                ? getString(R.string.child_no_update) : TimestampTools.toString(updatetime)));
        if (getIntent().getBooleanExtra("old_last_upd", false)) {
            lastUpd.setTextColor(ContextCompat.getColor(this, R.color.accent_red));
        }
    }

    private void setRow(int textId, int buttonId, int stringId, boolean problem) {
        TextView text = findViewById(textId);
        text.setText(stringId);
        text.setTextColor(ContextCompat.getColor(this, problem ? R.color.accent_red : R.color.textdark1));
        findViewById(buttonId).setVisibility(problem ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens what fixes the row's problem
     * @param view - the row's fix button
     */
    public void onFixClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.diag_conn_bttn:
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                break;
            case R.id.diag_lctn_bttn:
                intent = Permissions.locationGranted(this)
                        ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                break;
            case R.id.diag_offmode_bttn:
                // the app's settings, as the main screen opens them (a child signs in first)
                if (mAppPrefs.getBoolean("isParent", true)) {
                    intent = new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent = new Intent(this, LoginRegActivity.class).putExtra("child_want_sets", true);
                }
                break;
            default:
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }
}
