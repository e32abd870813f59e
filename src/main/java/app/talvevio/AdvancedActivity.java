/*
 * Lets the user view and edit location-service tuning values that are stored through
 * ImportTrayPreferences: a speed limit and its on/off switch, a wait time, a location interval and
 * a fastest interval. onCreate must run first, since it creates mAppPrefs and binds the views that
 * every later handler reads. The layout's Default and Save buttons call onUseDefClick and
 * onSaveNewClick, and the tooltip views call onAdvancedTtipClick. The options menu adds a
 * battery-optimization shortcut, a billing screen, a log viewer, a service timeout picker and a
 * log-writing toggle. Errors and results are reported through coloured snackbars anchored to
 * advancedMainLay.
 */
package app.talvevio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import java.io.File;

public class AdvancedActivity extends AppCompatActivity {
    private LinearLayout advancedMainLay;
    private SwitchCompat speedFilterSwitch;
    private EditText editTextWait, editTextInterval, editTextFastest, editTextSpeedLim;

    /**
     * Timeout in minutes, taken from the "intervalInMinutes" preference in onCreate. The dialog
     * offers only 1, 5 or 15, and it maps those values to list positions 0, 1 and 2.
     */
    private int LCTN_SRVCE_TMOUT_MINUTES = 5;
    private ImportTrayPreferences mAppPrefs;

    /**
     * Extra key that is set to true on the intent that opens BillingActivity from this screen.
     */
    public static final String FROM_ADVANCED_ACTIVITY = "fromAdvAct";


    // Структура меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        // Reads mAppPrefs, which is safe here because the menu is built after onCreate has
        // assigned it. The checkbox starts checked when the preference has never been written.
        menu.findItem(R.id.action_wr_log).setChecked(mAppPrefs.getBoolean("adv_wr_log", true));
        return true;
    }

    // Действия на кнопки меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_bat_opt:
                // Battery-optimization exemptions exist only from API 23 (M), so older devices
                // just get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = getPackageName();
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // If the app is already exempt, the general exemption list opens. Otherwise
                    // the per-package request dialog opens for this package. A null PowerManager
                    // also leads to the request path.
                    if (pm != null && pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Your SDK is less than 23. All right!", Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.action_billing:
                Intent intent = new Intent(this, BillingActivity.class);
                intent.putExtra(FROM_ADVANCED_ACTIVITY, true);
                startActivity(intent);
                return true;

            case R.id.action_log:
                try {
                    Intent logIntent = new Intent();
                    logIntent.setAction(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        logIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/app.talvevio/kc_log.txt");
                        Uri uri = FileProvider.getUriForFile(this, "ru.kidcontrol.gpstracker.fileProvider", path);
                        logIntent.setDataAndType(uri, "text/*");
                    } else {
                        // Before N, the whole app data directory is opened with a wildcard type
                        // instead of the single log file.
                        Uri dataDirUri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/app.talvevio/");
                        logIntent.setDataAndType(dataDirUri, "*/*");
                    }

                    startActivity(logIntent);
                } catch (ActivityNotFoundException ex) {
                    showErrorSnack("No apps found to make this action");
                }
                return true;

            case R.id.action_timeout:
                // Stays -1 when the stored timeout is not 1, 5 or 15, so no list entry is
                // preselected.
                int checkedItem = -1;
                switch (LCTN_SRVCE_TMOUT_MINUTES) {
                    case 1:
                        checkedItem = 0;
                        break;
                    case 5:
                        checkedItem = 1;
                        break;
                    case 15:
                        checkedItem = 2;
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this, R.style.MyAlertDialogStyle2);
                builder.setTitle(R.string.sttng_2_dlgtitle);

                builder.setSingleChoiceItems(R.array.tmout_arr, checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    // The checked position equals the tapped position here. An unmatched position
                    // leaves the field unchanged, and that previous value is still written back.
                    switch (((AlertDialog) dialog).getListView().getCheckedItemPosition()) {
                        case 0:
                            LCTN_SRVCE_TMOUT_MINUTES = 1;
                            break;
                        case 1:
                            LCTN_SRVCE_TMOUT_MINUTES = 5;
                            break;
                        case 2:
                            LCTN_SRVCE_TMOUT_MINUTES = 15;
                            break;
                    }
                    mAppPrefs.put("intervalInMinutes", LCTN_SRVCE_TMOUT_MINUTES);
                });

                // A null listener means OK only closes the dialog. The choice is already saved
                // when an item is tapped.
                builder.setPositiveButton(R.string.okButton, null);
                builder.show();
                return true;

            case R.id.action_wr_log:
                // Checkable menu items do not toggle themselves, so the state is flipped by hand
                // before it is persisted.
                item.setChecked(!item.isChecked());
                mAppPrefs.put("adv_wr_log", item.isChecked());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Advanced settings");
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }



        // Must be created before any preference read below and before the menu is built.
        mAppPrefs = new ImportTrayPreferences(this);

        editTextSpeedLim = findViewById(R.id.editTextSpeedLim);
        editTextSpeedLim.setText("" + mAppPrefs.getInt("adv_speed_filter", 300));

        // The in-memory timeout is seeded here so the timeout dialog can preselect the current
        // value.
        LCTN_SRVCE_TMOUT_MINUTES = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);


        editTextWait = findViewById(R.id.editTextWait);
        // The saved value is shown with the cursor moved to the end. The same pattern is used for
        // the interval and fastest fields.
        String waitText = "" + mAppPrefs.getInt("adv_wait", 50000);
        editTextWait.setText(waitText);
        editTextWait.setSelection(waitText.length());

        editTextInterval = findViewById(R.id.editTextInterval);
        String intervalText = "" + mAppPrefs.getInt("adv_lctn_int", 10000);
        editTextInterval.setText(intervalText);
        editTextInterval.setSelection(intervalText.length());

        editTextFastest = findViewById(R.id.editTextFastest);
        String fastestText = "" + mAppPrefs.getInt("adv_lctn_fast", 1000);
        editTextFastest.setText(fastestText);
        editTextFastest.setSelection(fastestText.length());

        speedFilterSwitch = findViewById(R.id.mySwitcher);
        speedFilterSwitch.setChecked(mAppPrefs.getBoolean("adv_speed_filter_on", true));

        // The listener is attached after setChecked, so the initial state from preferences is not
        // written back. Every toggle is saved at once, without pressing Save.
        speedFilterSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            mAppPrefs.put("adv_speed_filter_on", b);
        });


        advancedMainLay = findViewById(R.id.adv_main_lay);

        // LENGTH_INDEFINITE keeps the notice on screen until GOT IT is pressed or another snackbar
        // replaces it.
        Snackbar snackbar = Snackbar.make(advancedMainLay, "ʕ•ᴥ•ʔ\n" + "Welcome to advanced settings. Here you can change LocationService work parameters. Be careful!", Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.prpl));
        snackbar.setAction("GOT IT", view -> {
            snackbar.dismiss();
        });
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        // snackbar_text is the design library's message view. Raising its max lines keeps the long
        // welcome text from being cut off.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }


    //По нажатию кнопки "Default" в основной разметке восстанавливаем значения параметров по умолчанию
    public void onUseDefClick(View view) {
        // Each default is written to preferences and its field together, so screen and storage
        // agree. The timeout and the log toggle are not reset.
        mAppPrefs.put("adv_speed_filter_on", true);
        speedFilterSwitch.setChecked(true);

        mAppPrefs.put("adv_speed_filter", 300);
        editTextSpeedLim.setText("300");

        mAppPrefs.put("adv_wait", 50000);
        editTextWait.setText("50000");
        editTextWait.setSelection(editTextWait.getText().length());

        setDefaultIntervals();

        Snackbar snackbar = Snackbar.make(advancedMainLay, "SUCCESS. Default settings is restored", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.textdark1));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    /**
     * Shared by onUseDefClick and by the interval checks in onSaveNewClick, which call it to undo
     * a rejected pair. It overwrites both interval preferences even if one of them was just saved.
     */
    public void setDefaultIntervals() {
        mAppPrefs.put("adv_lctn_int", 10000);
        editTextInterval.setText("10000");
        editTextInterval.setSelection(editTextInterval.getText().length());

        mAppPrefs.put("adv_lctn_fast", 1000);
        editTextFastest.setText("1000");
        editTextFastest.setSelection(editTextFastest.getText().length());
    }



    //По нажатию кнопки "Save" в основной разметке проверяем и сохраняем введённые значения параметров
    public void onSaveNewClick(View view) {
        // Read from preferences rather than LCTN_SRVCE_TMOUT_MINUTES. The dialog writes both, so
        // they match. For example, 5 minutes gives 300000 ms.
        int timeOutInMillis = 60000 * mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);

        try {
            // Text that is empty, non-numeric or outside int range throws NumberFormatException.
            // That case shows the same message as a zero value.
            int speedLimit = Integer.parseInt(editTextSpeedLim.getText().toString());

            if (speedLimit == 0) {
                showErrorSnack("ERROR: Incorrect speed limit");
                return;
            } else {
                // Fields are validated and saved one by one in order: speed, wait, interval,
                // fastest. A later failure returns early, and values saved before it stay saved.
                mAppPrefs.put("adv_speed_filter", speedLimit);
            }
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect speed limit");
            return;
        }



        try {
            int waitTime = Integer.parseInt(editTextWait.getText().toString());

            if (waitTime == 0) {
                showErrorSnack("ERROR: Incorrect waiting time");
                return;
            } else if (waitTime >= timeOutInMillis){
                showErrorSnack("ERROR: Waiting time ≥ App timeout. Incorrect waiting time");
                return;
            } else mAppPrefs.put("adv_wait", waitTime);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect waiting time");
            return;
        }

        // interval is declared outside its try block because the fastest-interval check below compares
        // against it, so the interval must be parsed first.
        int interval;
        try {
            interval = Integer.parseInt(editTextInterval.getText().toString());
            if (interval == 0) {
                showErrorSnack("ERROR: Incorrect interval");
                return;
            } else if (interval >= timeOutInMillis) {
                showErrorSnack("ERROR: Interval ≥ App timeout. Default intervals restored");
                setDefaultIntervals();
                return;
            } else mAppPrefs.put("adv_lctn_int", interval);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect interval");
            return;
        }


        try {
            int fastestInterval = Integer.parseInt(editTextFastest.getText().toString());

            if (fastestInterval == 0) {
                showErrorSnack("ERROR: Incorrect fastest interval");
                return;
            } else if (interval <= fastestInterval) {
                showErrorSnack("ERROR: Fastest interval ≥ Interval. Default intervals restored");
                setDefaultIntervals();
                return;
            } else mAppPrefs.put("adv_lctn_fast", fastestInterval);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect fastest interval");
            return;
        }


        // Reached only when all four fields passed their checks and were stored.
        Snackbar snackbar = Snackbar.make(advancedMainLay, "SUCCESS. New params is saved", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorSuccess));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }



    //Когда пользователь нажимает на тултипы, показываем ему соответствующие сообщения
    public void onAdvancedTtipClick(View view) {
        String message = "";
        // Each tooltip view id selects the text shown in the dialog.
        switch (view.getId()) {
            case R.id.ttip_fastest:
                message = "Самый быстрый интервал получения обновления местоположения. Fastest interval меньше, чем Interval, задаваемый во втором поле! Fastest interval вступает в работу, если, например, другие приложения на устройстве тоже запускают обновления местоположения. Можно как бы брать данные, которые по сути запросило другое приложение.";
                break;

            case R.id.ttip_interval:
                message = "Интервал, с которым наш сервис (LocationService) при очередном запуске хочет получать обновления местоположения от FUSED LOCATION API. НЕ ПУТАЙТЕ этот интервал с таймаутом (интервалом в минутах) в основных настройках приложения (таймаут отвечает за периодичность запуска нашего LocationService и только)";
                break;

            case R.id.ttip_speed_lim:
                message = "Если пользователь переместился из предыдущей точки в новую со скоростью больше заданного здесь лимита, то новая координата на сервера не уйдёт";
                break;

            case R.id.ttip_wait_time:
                message = "Тут все просто. Это максимальное время ожидания координат от FUSED LOCATION API";
                break;
        }

        // An id that matches no case leaves the message empty, so no dialog is shown.
        if (message.equals("")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this, R.style.MyAlertDialogStyle2);
        builder.setTitle("ʕ•ᴥ•ʔ");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okButton, null);
        builder.show();
    }



    /**
     * Shared error display for the save checks and the log action. It allows up to five lines so
     * longer messages stay readable.
     */
    public void showErrorSnack(String message) {
        Snackbar snackbar = Snackbar.make(advancedMainLay, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_red));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen, the same as the toolbar home button does.
        finish();
    }
}
