/*
 * Shows a single SOS button that, when pressed with a network connection, runs a ten-second
 * countdown with optional vibration and sound each second, and then sends an SOS request to the
 * server. The button's click listener is swapped while counting: setOnSosClickListener arms
 * sosClick, and sosClick replaces it with a cancel handler that calls stopCounter. onFinish calls
 * SosRequest and restores the arming listener. SosRequest needs oid and sid from the preferences;
 * when they are absent it has getOidSidRequest fetch and store them and reports failure. Vibration
 * and sound flags are read from preferences in onCreate and toggled from the options menu, and
 * leaving the screen cancels any running countdown before backAction restarts the main or settings
 * screen.
 */
package app.talvevio;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;
import app.talvevio.tools.security.XORencryption;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity, that draws and holds up sos-button shown on the screen.
 * Also handles click-actions on it - creates and listens to the countdown timer,
 * holds up the whole logic of sending sos-signal.
 */
public class SosActivity extends AppCompatActivity {

    /**
     * Defines constant for vibrate prefs
     */
    public static final String PREF_FUNC_VIBRATE = "vTkOdxzV";

    /**
     * Defines constant for sound prefs
     */
    public static final String PREF_FUNC_SOUND = "vTkOdxzS";

    /**
     * Preference helper
     */
    private ImportTrayPreferences mAppPrefs;

    /**
     * Checks the vibration current state
     */
    private boolean CURR_VIBRO_STATUS = true;

    /**
     * Checks the sound current state
     */
    private boolean CURR_SOUND_STATUS = false;

    /**
     * Checks if job sent from settings
     */
    private boolean IS_PARENT = false;

    /**
     * Checks if opened by a widget click
     */
    private boolean WIDGET_CLICKED = false;

    /**
     * Main layout, used as the anchor for snackbars
     */
    private LinearLayout mSosMainLay;

    /**
     * The FrameLayout, holds up the background for the sos sign - widget image
     */
    private FrameLayout mSosButtonLay;

    /**
     * Text inside the sos-button, shows the countdown
     */
    private TextView mTextSosButton;

    /**
     * Counting down timer. Count 10 sec for standard sos-signal.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Player for the countdown and result sounds
     */
    private MediaPlayer mediaPlayer;

    /**
     * vibration
     */
    private Vibrator mVibrator;

    /**
     * Describe is it needs to show new initiation showcase Sos button tutorial
     */
    private boolean SOS1_SPOT_SHOWED;

    /**
     * Constant for sosActivity status - showcase drawn?
     */
    private String SOS1_SPOT_SHOWED_PREF = "sos1sptShowed";

    /**
     * Reads the launch extras and stored settings before any view wiring, because sosClick and the
     * menu rely on these fields. On the first run it also queues the one-time tutorial overlay on
     * the button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Title and up arrow are set only when the toolbar became the action bar; the up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sos_sttng_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // get parent activity
        IS_PARENT = getIntent().getBooleanExtra("isParentXtra", false);

        // check if clicked from widget
        WIDGET_CLICKED = getIntent().getBooleanExtra("widgetClick", false);

        // read vibration and sound settings
        mAppPrefs = new ImportTrayPreferences(this);
        // Defaults apply when nothing is stored yet: vibration on, sound off, matching the field
        // initialisers.
        CURR_VIBRO_STATUS = mAppPrefs.getBoolean(PREF_FUNC_VIBRATE, true);
        CURR_SOUND_STATUS = mAppPrefs.getBoolean(PREF_FUNC_SOUND, false);

        // check if shown
        SOS1_SPOT_SHOWED = mAppPrefs.getBoolean(SOS1_SPOT_SHOWED_PREF, false);

        // vibration
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // mSosMainLay anchors every snackbar; mSosButtonLay is the tappable button and
        // mTextSosButton shows either SOS or the remaining seconds.
        mSosMainLay = findViewById(R.id.sos_main_layout);
        mSosButtonLay = findViewById(R.id.button_lay);
        mTextSosButton = findViewById(R.id.text_in_bttn);
        setOnSosClickListener();

        // show showcase
        if (!SOS1_SPOT_SHOWED) {
            // The overlay is posted 100 ms later on the main thread, so it runs after onCreate has
            // returned rather than inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show
                    TapTargetView.showFor(SosActivity.this,
                            TapTarget.forView(mSosButtonLay, getString(R.string.sos_sttng_title), getString(R.string.sos_red_button))
                                    .outerCircleColor(R.color.kc_darkgreen)
                                    .targetCircleColor(R.color.kc_green3)
                                    .titleTextSize(20)
                                    .titleTextColor(R.color.my_accent)
                                    .descriptionTextSize(16)
                                    .descriptionTextColor(R.color.white)
                                    .textTypeface(Typeface.SANS_SERIF)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false)
                                    .targetRadius(130)
                            , new TapTargetView.Listener() {
                                // With cancelable(false), tapping the target is the way to close
                                // the overlay, and that tap starts the same countdown as pressing
                                // the button itself.
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    sosClick();
                                }
                            });
                    // The flag is stored as soon as the overlay is shown, not when it is tapped,
                    // so leaving the screen early still keeps it from appearing again.
                    mAppPrefs.put(SOS1_SPOT_SHOWED_PREF, true);
                    // end show showcase
                }
            }, 100);
        }
    }


    /**
     * Sets on sos button click listener
     */
    private void setOnSosClickListener() {
        // Restores the idle behaviour, where a tap starts a countdown. It is called at setup,
        // after a cancel and after the countdown finishes, because sosClick replaces this listener
        // with the cancel handler.
        mSosButtonLay.setOnClickListener(view -> sosClick()); // click listener
    }


    /**
     * Sos click action
     */
    private void sosClick() {
        // if no connection
        if (!ConnUtil.checkConn(this)) {
            // Without a connection no countdown starts at all. The user gets a short snackbar and,
            // if enabled, a double buzz: wait 0, on 100 ms, off 50 ms, on 100 ms; repeat index -1
            // plays it once.
            Snackbar snackbar = Snackbar
                    .make(mSosMainLay, getString(R.string.check_internet) + " \u00AF\\_(\u30C4)_/\u00AF", Snackbar.LENGTH_SHORT);
            // change snackbar text color
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_bluegr)); // bg
            // The text view is looked up by R.id.snackbar_text so its text can be recoloured white
            // against the dark background.
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text); // text
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            snackbar.show();
            if (CURR_VIBRO_STATUS) {
                long[] pattern = {0, 100, 50, 100};
                mVibrator.vibrate(pattern, -1);
            }
            return;
        }

        // start the countdown
        mTextSosButton.setText("10");
        // Any player left from an earlier run is released before a new one is created, so only one
        // MediaPlayer is held at a time. When sound is off no player is created here, and the null
        // check in onTick skips playback.
        if (CURR_SOUND_STATUS) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(SosActivity.this, R.raw.put_down);
        }
        if (CURR_VIBRO_STATUS) {
            mVibrator.vibrate(100);
        }

        // Ten seconds with a tick every second. The shown number is the remaining time divided by
        // 1000 in integer arithmetic, so a tick with 8950 ms left shows 8.
        mCountDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTextSosButton.setText(millisUntilFinished / 1000 + ""); // count!

                // on every sec
                if (CURR_VIBRO_STATUS) {
                    // The flags are read on every tick, so toggling vibration or sound in the menu
                    // during a countdown takes effect from the next second.
                    mVibrator.vibrate(100); // for each second
                }
                if (CURR_SOUND_STATUS) {
                    if (mediaPlayer != null) {
                        // The same put_down player is started on each tick, replaying that clip
                        // every second.
                        mediaPlayer.start();
                    }
                }
            }

            @Override
            public void onFinish() {
                mTextSosButton.setText("SOS"); // end
                mCountDownTimer = null; // nothing left to cancel
                // SosRequest returns at once and its outcome arrives later as a persistent
                // snackbar. Restoring the arming listener right after lets the user start another
                // countdown.
                SosRequest(); // request
                setOnSosClickListener(); // click listener
                // Both branches end with a fresh player for the good clip. The first also stops
                // the countdown clip if it is still playing, and then the result sound is started
                // once.
                if (CURR_SOUND_STATUS) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(SosActivity.this, R.raw.good);
                    } else {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(SosActivity.this, R.raw.good);
                    }
                    mediaPlayer.start();
                }
            }
        };

        // From here until onFinish or a cancel, a tap on the button means cancel, not send.
        mCountDownTimer.start();
        // a click during the countdown cancels it
        mSosButtonLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stopCounter cancels the timer and gives the error feedback. The label then
                // returns to SOS and the idle listener is restored, so the next tap arms a new
                // countdown.
                stopCounter();
                mTextSosButton.setText("SOS");
                Snackbar snackbar = Snackbar
                        .make(mSosMainLay, getString(R.string.sos_canceled) + " \u00AF\\_(\u30C4)_/\u00AF", Snackbar.LENGTH_SHORT);
                // change snackbar text color
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_bluegr)); // bg
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text); // text
                textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                snackbar.show();
                setOnSosClickListener(); // click listener
            } // onclick
        });
    }


    /**
     * Sends request on SOS, encrypted
     */
    private void SosRequest() {
        // Both identifiers default to -1 when absent, and -1 is treated as not yet registered.
        int oid = mAppPrefs.getInt("oid", -1);
        int sid = mAppPrefs.getInt("sid", -1);

        // check oid and sid
        if (oid == -1 || sid == -1) {
            // The fetch runs in the background and only stores the values. This signal is not
            // resent, so the user must press again once oid and sid are saved.
            getOidSidRequest();
            makeActionSnackbar(mSosMainLay, getString(R.string.sos_not_sent) + " \u00AF\\_(\u30C4)_/\u00AF" + "\nBAD USER ERROR", R.color.accent_red, R.color.white).show();
            return;
        }

        // The payload of email, app id, oid and sid is serialised to JSON and passed through
        // XORencryption.encryptPurReqParam before it becomes the request body. If either exception
        // occurs, jsonEntity stays null and no request is sent.
        JSONObject jsonData = new JSONObject();
        StringEntity jsonEntity = null;
        try {
            jsonData.put("email", mAppPrefs.getString("email", ""));
            jsonData.put("id", AppID.getAppID(getApplicationContext()));
            jsonData.put("oid", oid);
            jsonData.put("sid", sid);
            jsonEntity = new StringEntity(XORencryption.encryptPurReqParam(jsonData.toString())); // encrypted
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException error) {
            error.printStackTrace();
        }

        if (jsonEntity != null) {
            KCHttpClient.postSosData(getApplicationContext(), jsonEntity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, JSONObject responseJson) {
                    // A status of 1 means sent and 0 means rejected. A missing or non-integer
                    // status leaves -1, and any value other than 0 or 1 shows no message.
                    int myStatus = -1;
                    try {
                        myStatus = responseJson.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (myStatus == 0) {
                        makeActionSnackbar(mSosMainLay, getString(R.string.sos_not_sent) + " \u00AF\\_(\u30C4)_/\u00AF" + "\nBAD USER ERROR", R.color.accent_red, R.color.white).show();
                    } else if (myStatus == 1) {
                        makeActionSnackbar(mSosMainLay, getString(R.string.sos_is_sent) + " \\(\u2022\u25E1\u2022)/", R.color.accent_green, R.color.white).show();
                        // switch location updates to sos mode
                        mAppPrefs.put("intervalInMinutes", 1);
                        // The SOS timestamp is the device clock in milliseconds at the moment the
                        // server confirmed the signal.
                        mAppPrefs.put("sosTmstmp", System.currentTimeMillis());
                        mAppPrefs.put("offMode", false);
                        mAppPrefs.put("useLbs", true);
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject responseJson) {
                    // Both failure overloads, for a JSON body or a plain string body, show the
                    // HTTP status and the exception message, so the user sees why the signal was
                    // not sent.
                    makeActionSnackbar(mSosMainLay, getString(R.string.sos_not_sent) + " \u00AF\\_(\u30C4)_/\u00AF" + "\n" + status + ", " + throwable.getMessage(), R.color.accent_red, R.color.white).show();
                }

                @Override
                public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
                    makeActionSnackbar(mSosMainLay, getString(R.string.sos_not_sent) + " \u00AF\\_(\u30C4)_/\u00AF" + "\n" + status + ", " + throwable.getMessage(), R.color.accent_red, R.color.white).show();
                }
            });
        }
    }


    /**
     * Checks OID and SID request
     */
    private void getOidSidRequest() {
        // Asks the server at /check with parameters built by ParamsJuggler.juggleGetSrvrParams
        // from the app id. Only status 3 saves oid and sid and sets isSidOidAdded. Failures do
        // nothing, so the next SosRequest again sees -1 and repeats this check.
        KCHttpClient.get(this, "/check", ParamsJuggler.juggleGetSrvrParams(AppID.getAppID(this)), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject responseJson) {
                int myStatus = -1;
                int oid = -1;
                int sid = -1;
                try {
                    myStatus = responseJson.getInt("status");
                    oid = responseJson.getInt("oid");
                    sid = responseJson.getInt("sid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // parse
                if (myStatus == 3) {
                    // got oid and sid
                    mAppPrefs.put("oid", oid);
                    mAppPrefs.put("sid", sid);
                    mAppPrefs.put("isSidOidAdded", true);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject responseJson) {

            }

            @Override
            public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }


    /**
     * Make action snackbar
     */
    @NonNull
    public Snackbar makeActionSnackbar(@NonNull View view, @NonNull CharSequence text, int color, int textColor) {
        // LENGTH_INDEFINITE keeps the message until the OK action dismisses it, unlike the short
        // snackbars used for the connection and cancel notices. The caller must call show() on the
        // returned snackbar.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        // change snackbar text color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), color)); // bg
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text); // text
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
        snackbar.setAction(getText(R.string.okButton), view1 -> {
            snackbar.dismiss();
        });
        return snackbar;
    }


    /**
     * Stops the counting down timer
     */
    private void stopCounter() {
        // Does nothing unless a countdown is running, so calling it from back or up navigation
        // while idle, or after onFinish cleared the timer, gives no error feedback.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel(); // cancel

            if (CURR_VIBRO_STATUS) {
                long[] pattern = {0, 100, 50, 100};
                mVibrator.vibrate(pattern, -1);
            }
            if (CURR_SOUND_STATUS) {
                // Works like onFinish but with the error_short clip: a playing countdown clip is
                // stopped, the old player is released, and the error sound is played once.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(SosActivity.this, R.raw.error_short);
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(SosActivity.this, R.raw.error_short);
                }
                mediaPlayer.start();
            }

            // Clearing the field makes a second call do nothing.
            mCountDownTimer = null; // clear
        }
    }


    /**
     * Back action, start new activity
     */
    private void backAction() {
        // CLEAR_TASK together with NEW_TASK makes the started activity the only one in a fresh
        // task. A widget launch always returns to MainActivity, even if isParentXtra was also set;
        // otherwise isParentXtra alone selects SettingsActivity.
        Intent backIntent = new Intent();
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (WIDGET_CLICKED) {
            backIntent.setClass(this, MainActivity.class);
        } else if (IS_PARENT) {
            backIntent.setClass(this, SettingsActivity.class);
        } else {
            backIntent.setClass(this, MainActivity.class);
        }
        finish();
        startActivity(backIntent);
    }


    /**
     * The system back key and the toolbar up arrow both cancel a running countdown before leaving.
     * A cancelled timer never reaches onFinish, so no SOS is sent once the screen is closed.
     */
    @Override
    public void onBackPressed() {
        // stop the timer
        stopCounter();

        // back
        backAction();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The checkmarks show the values read in onCreate or changed since through this menu.
        getMenuInflater().inflate(R.menu.menu_kc_sos, menu);
        // set vibro status
        menu.findItem(R.id.tick_vibro).setChecked(CURR_VIBRO_STATUS);

        menu.findItem(R.id.tick_sound).setChecked(CURR_SOUND_STATUS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // stop the timer
                stopCounter();
                // back
                backAction();
                return true;

            // Each toggle changes the checkmark, the field read by the countdown and the stored
            // preference together, so the choice also holds the next time this screen opens.
            case R.id.tick_vibro:
                if (item.isChecked()) {
                    item.setChecked(false);
                    CURR_VIBRO_STATUS = false;
                    mAppPrefs.put(PREF_FUNC_VIBRATE, false);
                } else {
                    item.setChecked(true);
                    CURR_VIBRO_STATUS = true;
                    mAppPrefs.put(PREF_FUNC_VIBRATE, true);
                }
                return true;

            case R.id.tick_sound:
                if (item.isChecked()) {
                    item.setChecked(false);
                    CURR_SOUND_STATUS = false;
                    mAppPrefs.put(PREF_FUNC_SOUND, false);
                } else {
                    item.setChecked(true);
                    CURR_SOUND_STATUS = true;
                    mAppPrefs.put(PREF_FUNC_SOUND, true);
                }
                return true;

            default:
                // Items not handled here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
