/*
 * Shows and edits the app's settings screen, keeping each on-screen control and its stored
 * preference in step: onCreate reads every value from ImportTrayPreferences into fields, builds
 * the widgets from them and attaches listeners that write changes straight back. Parent and child
 * modes share one layout, and child mode hides most rows. Some settings open other screens
 * (device-credential confirmation, ringtone picker, premium purchase, invitations), and
 * onActivityResult applies their results by request code. Google Play billing is started in
 * onCreate; once it reports ready, verifyPurchases stores the account status for any unconfirmed
 * purchase and reports it to the server through confirmPremiumPurchase.
 */
package app.talvevio;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.DynamicLinksTools;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.ui.SmoothCheckBox2;
import app.talvevio.ui.ratedialog.FiveStarsDialog;
import app.talvevio.ui.ratedialog.ReviewListener;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SettingsActivity.
 */
public class SettingsActivity extends LockActivity implements
        BillingProcessor.IBillingHandler {

    /**
     * The Use lbs.
     */
    private boolean useLbs = false;

    /**
     * The Dont send location.
     */
    private boolean DONT_SEND_LOCATION;
    /**
     * The Ready to purchase.
     */
    private boolean readyToPurchase = false;

    // purchases
    private boolean CHANGE_OF_ACC_STATUS = false;
    /**
     * Account status from the stored account info; any value above 0 is treated as premium here
     * (hides ads and upgrade rows, allows the black box switch). Read in onCreate and reread by
     * accStatusChanged.
     */
    private int CURR_ACC_STATUS;
    private boolean RM_ADS_PURCHASED_FLAG = false;
    private boolean BBOX_ENABLED = false;

    /**
     * Whether the child sees the map; read only in child mode, and also set by the parent-to-child
     * dialog in onChangeClick.
     */
    private boolean SHOW_MAP4CHILD;

    /**
     * The Receive notif flag.
     */
    private boolean RECEIVE_NTFCTN_FLAG;

    /**
     * The User email string.
     */
    private String USER_EMAIL_STR;

    /**
     * The Curr ntfction vibrate.
     */
    private int CURR_NTFCTN_VIBRATE;
    /**
     * The Curr interval.
     */
    private int CURR_INTERVAL;
    /**
     * Stored notification sound URI; an empty string stands for silent and is shown as "none".
     */
    private String NTFCTN_SOUND_URI;
    /**
     * Token passed in the "token" extra, written back to preferences when the user switches from
     * child to parent mode.
     */
    private String TOKEN_4_SAVING = "";

    /**
     * The Is parent.
     */
    private boolean IS_PARENT;

    /**
     * The context.
     */
    private Context context;

    /**
     * The activity preferences.
     */
    private ImportTrayPreferences mAppPrefs;
    /**
     * App entry lock flag, mirrored in the "pflag" preference; it flips only after the device
     * credentials are confirmed.
     */
    private boolean PROTECT_ENTRY_FLAG;
    /**
     * Created in onCreate and released in onDestroy; its callbacks (onBillingInitialized,
     * onProductPurchased and the rest) arrive on this activity.
     */
    private BillingProcessor mBillingProcessor;

    /**
     * The m toolbar.
     */
    // widgets
    private Toolbar mToolbar;
    private View mCoordinatorLayout;
    private ScrollView mScrollView;
    private SwitchCompat mShowLctnSwitch;
    private SwitchCompat mReceiveNotifSwitch;
    private SwitchCompat mLbsOnOffSwitch;
    private SwitchCompat mBboxOnOffSwitch;
    private ImageView mNotifyOnOffImage;
    private ImageView mLctnOnOffImage;
    private ImageView mShowHideMapImage;
    private ImageView mSecurityImage;
    private ImageView mNotifSettingsImage;
    private LinearLayout mOnOffLocationLay;
    private LinearLayout mLbsOnOffLay;
    private LinearLayout mNotifSoundLay;
    private LinearLayout mNotifVibroLay;
    private LinearLayout mNotifSettingsTitleLay;
    private LinearLayout mRateAppLay;
    private LinearLayout mLogOutLay;
    private LinearLayout mChangeModeLay;
    private LinearLayout mUseInviteLay;
    private LinearLayout mNotifSettingsLay;
    private LinearLayout mShowMapLay;
    private LinearLayout mSecuritySettingsLay;
    private LinearLayout mUpgradePremiumLay;
    private TextView mSecurityOnOffText;
    private TextView mChangeModeText;
    private TextView mUseLbsTitleText;
    private TextView mBboxTitleText;
    private TextView mNotifSoundText;
    private TextView mNotifVibroText;
    private TextView mIntervalText;
    private TextView mEmailText;
    private LinearLayout mRemoveAdsLay;

    /**
     * The request code_confirm_device_credentials.
     */
    private int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 111,
            REQUEST_CODE_RINGTONEPICKER = 222,
            REQUEST_CODE_BUY_PREMIUM = 333,
            REQUEST_CODE_INVITE = 444;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help/about menu is shown only in parent mode; this relies on IS_PARENT having been
        // read in onCreate.
        if (IS_PARENT) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that leaves the screen finishes this activity first, so going back from
        // MainActivity or AboutActivity does not return here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                backAction();
                return true;
            case R.id.action_help:
                Intent intentFAQ = new Intent(this, MainActivity.class);
                intentFAQ.putExtra("back", true);
                intentFAQ.putExtra("openFAQ", true);
                finish();
                startActivity(intentFAQ);
                return true;
            case R.id.action_about:
                finish();
                startActivity(new Intent(context, AboutActivity.class));
                return true;
        }

        // Other items, such as the menu's default handling, fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see app.talvevio.LockActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LockActivity's onCreate runs first, before this screen sets its content.
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_sttngs);
        mAppPrefs = new ImportTrayPreferences(this);

        // token kept for switching back to parent mode
        TOKEN_4_SAVING = getIntent().getStringExtra("token");

        // Kept as a field so the lambdas and anonymous listeners below can reach the activity as a
        // Context.
        context = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_activity_settings);
        setSupportActionBar(mToolbar);

        // add back arrow to toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Taken from the stored account info, not from billing; billing may change it later
        // through accStatusChanged.
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(context).accStatus;
        RM_ADS_PURCHASED_FLAG = mAppPrefs.getBoolean("kcRmAdsPref",
                false);
        CURR_INTERVAL = mAppPrefs.getInt("intervalInMinutes",
                Constants.DEFAULT_INTERVAL);
        DONT_SEND_LOCATION = mAppPrefs.getBoolean("offMode", false);
        RECEIVE_NTFCTN_FLAG = mAppPrefs.getBoolean("receiveNotification",
                Constants.DEFAULT_RECEIVENOTIFICATION);
        PROTECT_ENTRY_FLAG = mAppPrefs.getBoolean("pflag", false);
        useLbs = mAppPrefs.getBoolean("useLbs", false);
        IS_PARENT = mAppPrefs.getBoolean("isParent", true);
        CURR_NTFCTN_VIBRATE = mAppPrefs.getInt("ntf_vibro", 1);
        NTFCTN_SOUND_URI = mAppPrefs.getString("ntf_sound", "android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
        USER_EMAIL_STR = mAppPrefs.getString("email", "");
        BBOX_ENABLED = mAppPrefs.getBoolean("kcBboxIsOn", false);

        mCoordinatorLayout = findViewById(R.id.sttngs_crdntr_lay);

        mScrollView = findViewById(R.id.sttngs_scroll);
        mUpgradePremiumLay = findViewById(R.id.sttng_premium);
        mShowLctnSwitch = findViewById(R.id.swtch_dntsend);
        // The switch shows "send location", so its state is the inverse of the stored offMode
        // flag.
        mShowLctnSwitch.setChecked(!DONT_SEND_LOCATION);
        mLctnOnOffImage = findViewById(R.id.icon_lctn);
        mLctnOnOffImage.setImageResource(DONT_SEND_LOCATION ? R.mipmap.ic_lctn_off : R.mipmap.ic_lctn_on);
        mRemoveAdsLay = findViewById(R.id.sttng_rmads);
        // Premium accounts never see the remove-ads row; the billing callbacks may hide it later
        // for buyers of the ad removal.
        if (CURR_ACC_STATUS > 0) mRemoveAdsLay.setVisibility(View.GONE);
        mNotifSettingsTitleLay = findViewById(R.id.ntf_sttngs_title);
        // The notification settings title is visible only while notifications are enabled; the
        // switch listener below keeps this in step.
        mNotifSettingsTitleLay.setVisibility(RECEIVE_NTFCTN_FLAG ? View.VISIBLE : View.GONE);
        mReceiveNotifSwitch = findViewById(R.id.swtch_ntfctns);
        mNotifyOnOffImage = findViewById(R.id.icon_ntfctn);
        mReceiveNotifSwitch.setChecked(RECEIVE_NTFCTN_FLAG);
        mNotifyOnOffImage.setImageResource(RECEIVE_NTFCTN_FLAG ? R.mipmap.ic_ntfctn_on : R.mipmap.ic_ntfctn_off);
        mSecuritySettingsLay = findViewById(R.id.sttng_scrty);
        mNotifSoundLay = findViewById(R.id.sttng_sound);
        mNotifVibroLay = findViewById(R.id.sttng_vibro);
        mLbsOnOffSwitch = findViewById(R.id.swtch_uselbs);
        mOnOffLocationLay = findViewById(R.id.sttng_lctn_on_off);
        mLbsOnOffLay = findViewById(R.id.sttng_lbs);
        mUseLbsTitleText = findViewById(R.id.title_uselbs);
        mRateAppLay = findViewById(R.id.rate_lay);
        mChangeModeLay = findViewById(R.id.sttng_change);
        mUseInviteLay = findViewById(R.id.gocode_lay);
        mLogOutLay = findViewById(R.id.logout_lay);
        mNotifSettingsLay = findViewById(R.id.ntfctn_sttng);
        mNotifSettingsImage = findViewById(R.id.ntf_sttngs_icon);
        mBboxOnOffSwitch = findViewById(R.id.swtch_bbox);
        mBboxTitleText = findViewById(R.id.title_bbox);

        // security
        mSecurityImage = findViewById(R.id.icon_scrty);
        mSecurityOnOffText = findViewById(R.id.scrty_dscrptn);

        // change
        mChangeModeText = findViewById(R.id.change_dscrptn);
        // The description names the mode this button switches to, which depends on the current
        // mode.
        mChangeModeText.setText(IS_PARENT ? R.string.sttng5_dscrptn1 : R.string.sttng5_dscrptn2);

        // notif sound
        mNotifSoundText = findViewById(R.id.ntfctn_sound_dscrptn);
        // An empty stored URI means silent; any other value is resolved to a ringtone title by
        // getCurrRingtoneName.
        if (!NTFCTN_SOUND_URI.equals("")) {
            mNotifSoundText.setText(getCurrRingtoneName(Uri.parse(NTFCTN_SOUND_URI)));
        } else {
            mNotifSoundText.setText(R.string.none);
        }

        // vibro notif
        mNotifVibroText = findViewById(R.id.vibro_dscrptn);
        // Must run after mNotifVibroText is found, since it writes into that view.
        setCurrVibrateTview();

        // intervals
        mIntervalText = findViewById(R.id.intrvl_value_tview);
        // Likewise needs mIntervalText assigned first.
        setCurrIntrvlTview();

        // user email
        mEmailText = findViewById(R.id.logout_dscrptn);
        mEmailText.setText(USER_EMAIL_STR);


        // Text is set for both modes here; only the parent branch below also sets the lock icon
        // and colour.
        mSecurityOnOffText.setText((PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.sttng_4_dscrptn));

        // Google Play In-app Billing
        mBillingProcessor = new BillingProcessor(this, decodeK(), this);

        // share invitation
        findViewById(R.id.sttng_share).setOnClickListener(v ->
                startActivityForResult(DynamicLinksTools.getInviteIntent(SettingsActivity.this),
                        REQUEST_CODE_INVITE));

        // Child mode hides every account, security, notification, location and rating row, and
        // shows the show-map row instead.
        if (!IS_PARENT) {
            mSecuritySettingsLay.setVisibility(View.GONE);
            mUseInviteLay.setVisibility(View.GONE);
            mLogOutLay.setVisibility(View.GONE);
            mNotifSettingsLay.setVisibility(View.GONE);
            mOnOffLocationLay.setVisibility(View.GONE);
            mLbsOnOffLay.setVisibility(View.GONE);
            mRateAppLay.setVisibility(View.GONE);
            mRemoveAdsLay.setVisibility(View.GONE);

            // Hide SOS button for child mode
            findViewById(R.id.sttng_sos).setVisibility(View.GONE);

            // show or hide the map for the child
            SHOW_MAP4CHILD = mAppPrefs.getBoolean("map4child", false);
            mShowMapLay = findViewById(R.id.sttng_show_map);
            mShowHideMapImage = findViewById(R.id.icon_show_map);
            mShowHideMapImage.setImageResource(SHOW_MAP4CHILD ? R.mipmap.ic_show_map : R.mipmap.ic_dntshow_map);
            mShowMapLay.setVisibility(View.VISIBLE);
            SwitchCompat showMap4childSwitch = findViewById(R.id.swtch_showmap);
            showMap4childSwitch.setChecked(SHOW_MAP4CHILD);
            // Each toggle is persisted at once under "map4child" and the icon updated; there is no
            // save button.
            showMap4childSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SHOW_MAP4CHILD = isChecked;
                mAppPrefs.put("map4child", SHOW_MAP4CHILD);
                mShowHideMapImage.setImageResource(SHOW_MAP4CHILD ? R.mipmap.ic_show_map : R.mipmap.ic_dntshow_map);
            });
        } else { // security for parent
            // hidden on API 21 and lower
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and lower the app lock row is hidden; onResume also turns the stored
                // lock off there when no secure keyguard exists.
                mSecuritySettingsLay.setVisibility(View.GONE);
            } else {
                // Lock icon and green or light text colour follow the current protect flag;
                // onActivityResult repeats this after a credential check.
                mSecurityImage.setImageResource((PROTECT_ENTRY_FLAG ? R.mipmap.ic_lock : R.mipmap.ic_unlock));
                mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.textlght1));
            }
        }

        // block the options
        mShowLctnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Inverted because the switch means "send location" while the stored flag means "don't
            // send".
            DONT_SEND_LOCATION = !isChecked;
            mAppPrefs.put("offMode", DONT_SEND_LOCATION);
            mLctnOnOffImage.setImageResource(DONT_SEND_LOCATION ? R.mipmap.ic_lctn_off : R.mipmap.ic_lctn_on);
            // Re-applies the lock on the LBS and black box switches whenever location sending
            // changes.
            lctnSttngsUiUpdate();
        });
        // Attaches the LBS and black box listeners before the two setChecked calls below, so
        // restoring the stored states passes through those listeners; with location sending off,
        // the switches are locked and forced off instead.
        lctnSttngsUiUpdate();
        mLbsOnOffSwitch.setChecked(useLbs);
        mBboxOnOffSwitch.setChecked(BBOX_ENABLED);

        // Notification Sound settings
        mNotifSoundLay.setVisibility(View.GONE);
        // Sound and vibration rows start hidden; onNtfSttngsClick shows them on pre-O devices.
        mNotifVibroLay.setVisibility(View.GONE);
        // Turning notifications off also collapses the sound and vibration rows that
        // onNtfSttngsClick may have opened.
        mReceiveNotifSwitch
                .setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mAppPrefs
                            .put("receiveNotification", isChecked);
                    RECEIVE_NTFCTN_FLAG = isChecked;
                    mNotifSettingsTitleLay.setVisibility(RECEIVE_NTFCTN_FLAG ? View.VISIBLE : View.GONE);
                    mNotifyOnOffImage.setImageResource(RECEIVE_NTFCTN_FLAG ? R.mipmap.ic_ntfctn_on : R.mipmap.ic_ntfctn_off);
                    // Only the off case needs extra hiding; turning on shows just the title, and
                    // the sub-rows stay hidden until the settings row is tapped.
                    if (!RECEIVE_NTFCTN_FLAG) {
                        mNotifSoundLay.setVisibility(View.GONE);
                        mNotifVibroLay.setVisibility(View.GONE);
                        mNotifSettingsTitleLay.setVisibility(View.GONE);
                    }
                });

        // The black box tooltip is shown once to parents, until "useBboxShowed" is stored as true.
        if (IS_PARENT) {
            // Show BBox TOOLTIP
            if (!mAppPrefs.getBoolean("useBboxShowed", false)) {
                // Asks the parent to bring the switch into view so the tooltip's target circle
                // lands on a visible control.
                mBboxOnOffSwitch.getParent().requestChildFocus(mBboxOnOffSwitch, mBboxOnOffSwitch);
                TapTargetView.showFor(this,                 // `this` is an Activity
                        TapTarget.forView(mBboxOnOffSwitch, getString(R.string.bbox_title), getString(R.string.bbox_subtitle))
                                .outerCircleColor(R.color.kc_darkgreen)      // Specify a color for the outer circle
                                .targetCircleColor(R.color.kc_green3)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTextColor(R.color.my_accent)      // Specify the color of the title text
                                .descriptionTextSize(16)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .drawShadow(true)                   // Whether to draw a drop shadow or not
                                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                                .tintTarget(false)                   // Whether to tint the target view's color
                                .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                                .targetRadius(30),                  // Specify the target radius (in dp)
                        new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                            // Tapping the target acts like tapping the switch for premium users;
                            // others are sent to the purchase screen, whose result comes back
                            // under REQUEST_CODE_BUY_PREMIUM.
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                // The toggle runs the black box listener attached by
                                // lctnSttngsUiUpdate, so the new state is stored there.
                                if (CURR_ACC_STATUS > 0) mBboxOnOffSwitch.toggle();
                                else {
                                    Intent intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                                    // Marks where the purchase screen was opened from;
                                    // onToolTipBbox sends the same value.
                                    intent.putExtra("iAmFrom", 5);
                                    startActivityForResult(intent, REQUEST_CODE_BUY_PREMIUM);
                                }
                                // Set on both target click and dismissal so the tooltip never
                                // shows again.
                                mAppPrefs.put("useBboxShowed", true);
                            }

                            // Dismissing without tapping also counts as seen.
                            @Override
                            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                mAppPrefs.put("useBboxShowed", true);
                            }
                        });
            }
        }

    }

    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Another screen can ask, through the "chngAcStatus" extra, for the account status to be
        // reread when this screen resumes.
        if (getIntent().getBooleanExtra("chngAcStatus", false)) accStatusChanged();
        // if system pattern lock is disabled but app lock is enabled
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // Checked on every resume because the user may have removed the system screen lock
            // while away; an app lock with no secure keyguard is then turned off and stored.
            if (!isPatternEnabled() && PROTECT_ENTRY_FLAG) {
                makeSnackbar(mCoordinatorLayout, getResources().getString(R.string.system_pattern_null),
                        Snackbar.LENGTH_SHORT, R.color.accent_red, R.color.white).show();
                mAppPrefs.put("pflag", false);
                PROTECT_ENTRY_FLAG = false;
                mSecurityImage.setImageResource(R.mipmap.ic_unlock);
                mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, R.color.textlght1));
                mSecurityOnOffText.setText(R.string.scrty_entry_off);
            }
        }

        // The upgrade row appears only for parents without premium; it opens the purchase screen
        // for a result.
        if (IS_PARENT) {
            if (CURR_ACC_STATUS > 0) {
                mUpgradePremiumLay.setVisibility(View.GONE);
            } else {
                mUpgradePremiumLay.setOnClickListener(v -> {
                    Intent intent = new Intent(context, PremiumActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_BUY_PREMIUM);
                });
            }
            // init Tooltips Views
            initToolTipsViews();
        } else {
            // Child mode hides both the premium and black box rows, which onCreate leaves visible.
            LinearLayout premiumLay = findViewById(R.id.sttng_premium);
            findViewById(R.id.sttng_bbox).setVisibility(View.GONE);
            premiumLay.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Check if successful and if for security activity
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS
                && resultCode == RESULT_OK) {
            // The flag flips only when the user passes the credential check; a cancel leaves it as
            // it was.
            PROTECT_ENTRY_FLAG = !PROTECT_ENTRY_FLAG;
        }

        // Runs for any result of the credential request, so a cancel still re-stores and redraws
        // the unchanged state and shows its snackbar.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            mAppPrefs.put("pflag", PROTECT_ENTRY_FLAG);
            mSecurityImage.setImageResource((PROTECT_ENTRY_FLAG ? R.mipmap.ic_lock : R.mipmap.ic_unlock));
            makeSnackbar(mCoordinatorLayout,
                    getResources().getString((PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.scrty_entry_off)),
                    Snackbar.LENGTH_SHORT, (PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.accent_red), R.color.white).show();
            mSecurityOnOffText.setText((PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.scrty_entry_off));
            mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, (PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.textlght1)));
        }

        // Ringtone picker result: a null picked URI means the user chose silent, stored as an
        // empty string.
        if (requestCode == REQUEST_CODE_RINGTONEPICKER
                && resultCode == RESULT_OK) {
            // The picker returns its choice in EXTRA_RINGTONE_PICKED_URI.
            Uri pickedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String soundName = getString(R.string.none);
            if (pickedRingtoneUri != null) {
                // String concatenation stores the URI's text form, the same form read back in
                // onCreate.
                NTFCTN_SOUND_URI = pickedRingtoneUri + "";
                soundName = getCurrRingtoneName(pickedRingtoneUri);
                // The app's raw sound can report its numeric resource id as its title; that case
                // is shown as the app's label instead.
                if (soundName.equalsIgnoreCase(String.valueOf(R.raw.notification_sound))) {
                    soundName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                }
            } else {
                NTFCTN_SOUND_URI = "";
            }
            mNotifSoundText.setText(soundName);
            mAppPrefs.put("ntf_sound", NTFCTN_SOUND_URI);
        }

        // A completed purchase rereads the account status and re-runs purchase confirmation.
        if (requestCode == REQUEST_CODE_BUY_PREMIUM && resultCode == RESULT_OK) {
            accStatusChanged();
        }

        // Logs each sent invitation id; the ids come from the result data.
        if (requestCode == REQUEST_CODE_INVITE && resultCode == RESULT_OK) {
            // Check how many invitations were sent and log.
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            for (String id : ids) Log.e("TAG", "onActivityResult: sent invitation " + id);
        }
    }

    /**
     * Sets the timeout.
     *
     * @param v the new timeout
     */
    public void setTimeoutClick(View v) {
        int selectedItem;

        // Maps the stored interval to its list position: 1 minute to 0, 5 to 1, 15 to 2; any other
        // value gives -1, so nothing is preselected.
        switch (CURR_INTERVAL) {
            case 1:
                selectedItem = 0;
                break;
            case 5:
                selectedItem = 1;
                break;
            case 15:
                selectedItem = 2;
                break;
            default:
                selectedItem = -1;
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.sttng_2_dlgtitle);
        builder.setPositiveButton(R.string.back,
                (dialog, id) -> dialog.dismiss());
        builder.setSingleChoiceItems(R.array.tmout_arr, selectedItem,
                (dialog, which) -> {
                    dialog.dismiss();
                    // The checked position is read from the dialog's list after the click;
                    // positions 0, 1 and 2 map back to 1, 5 and 15 minutes.
                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    String textToToast = "";
                    // set updated interval in minutes
                    switch (selectedPosition) {
                        case 0:
                            CURR_INTERVAL = 1;
                            textToToast = getString(R.string.one_minute);
                            break;
                        case 1:
                            CURR_INTERVAL = 5;
                            textToToast = getString(R.string.five_minutes);
                            break;
                        case 2:
                            CURR_INTERVAL = 15;
                            textToToast = getString(R.string.fifteen_minutes);
                            break;
                    }
                    setCurrIntrvlTview();
                    // Saved in minutes after the label is refreshed; a position outside 0 to 2
                    // would keep the old interval and show an empty snackbar.
                    mAppPrefs.put("intervalInMinutes", CURR_INTERVAL);
                    // show the choice
                    makeSnackbar(mCoordinatorLayout, textToToast,
                            Snackbar.LENGTH_SHORT, R.color.accent2, R.color.white).show();
                });

        // display
        final AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(context, R.color.red_dark));

    }

    /**
     * Removes the ads click.
     *
     * @param v the V
     */
    public void onRemoveAdsClick(View v) {
        // readyToPurchase becomes true only in onBillingInitialized; before that the purchase is
        // refused with a snackbar.
        if (readyToPurchase) {
            // start purchase flow
            mBillingProcessor.purchase(this, "mpm.remove.ads");
        } else {
            // report that remove ads is unavailable
            makeSnackbar(mCoordinatorLayout, "\u00af\\_(\u30c4)_/\u00afPurchasing Service is not ready ...",
                    Snackbar.LENGTH_SHORT, R.color.accent_red, R.color.white).show();
        }
    }

    /**
     * On change mode click.
     *
     * @param v the view
     */
    public void onChangeClick(View v) {
        // In parent mode switching to child asks whether the child should see the map; in child
        // mode switching back just asks to confirm.
        if (IS_PARENT) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
            builder.setTitle(R.string.change_to_child_question);

            LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.showhide_map_lay, null);
            builder.setView(dialogLayout);

            // initial state
            final SmoothCheckBox2 box = dialogLayout.findViewById(R.id.tick_show_map);
            // The show-map choice starts as on each time the dialog opens, whatever was stored
            // before.
            SHOW_MAP4CHILD = true;
            box.setChecked(true);

            final ImageView picImage = dialogLayout.findViewById(R.id.showhide_icon);
            picImage.setImageResource(R.drawable.show_map);

            box.setOnCheckedChangeListener((checkBox, isChecked) -> {
                picImage.setImageResource(isChecked ? R.drawable.show_map : R.drawable.hide_map);
                SHOW_MAP4CHILD = isChecked;
            });

            // Confirming drops the parent session: the mode flag, login flag, token and app lock
            // are cleared, and MainActivity is restarted with "rfrsh".
            builder.setPositiveButton(R.string.yes,
                    (dialog, id) -> {
                        dialog.dismiss();
                        mAppPrefs.put("map4child", SHOW_MAP4CHILD);
                        mAppPrefs.put("isParent", false);
                        mAppPrefs.put("isLogin", false);
                        mAppPrefs.put("token", "");
                        // The app lock is reset so child mode starts without it.
                        mAppPrefs.put("pflag", false);
                        finish();
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("rfrsh", true);
                        startActivity(intent);
                    });
            builder.setNegativeButton(R.string.no,
                    (dialog, id) -> dialog.dismiss());
            builder.show();

        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
            builder.setTitle(R.string.sttng5);
            builder.setMessage(R.string.change_to_parent_question);
            builder.setPositiveButton(R.string.yes,
                    (dialog, id) -> {
                        dialog.dismiss();
                        // Restores parent mode and marks it logged in, reusing the token passed
                        // into this screen or an empty one when none was given.
                        mAppPrefs.put("isParent", true);
                        mAppPrefs.put("isLogin", true);
                        String token = "";
                        if (!TOKEN_4_SAVING.equals("")) {
                            token = TOKEN_4_SAVING;
                        }

                        mAppPrefs.put("token", token);
                        finish();
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("rfrsh", true);
                        startActivity(intent);
                    });
            builder.setNegativeButton(R.string.no,
                    (dialog, id) -> dialog.dismiss());
            builder.show();
        }

    }

    /**
     * On vibro sttng click.
     *
     * @param v the v
     */
    public void onVibroSttngClick(View v) {
        // Vibration choice dialog; the list index is stored directly as the vibration mode.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.sttng_vibro);
        builder.setPositiveButton(R.string.back,
                (dialog, id) -> dialog.dismiss());
        // CURR_NTFCTN_VIBRATE is used as the preselected index, so stored values 0 to 3 line up
        // with vibro_arr.
        builder.setSingleChoiceItems(R.array.vibro_arr, CURR_NTFCTN_VIBRATE,
                (dialog, which) -> {
                    dialog.dismiss();
                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    // set updated vibration mode
                    CURR_NTFCTN_VIBRATE = selectedPosition;
                    // Stored first, then the label redrawn from the new value by
                    // setCurrVibrateTview.
                    mAppPrefs.put("ntf_vibro", CURR_NTFCTN_VIBRATE);
                    setCurrVibrateTview();

                });
        builder.show();
    }

    /**
     * On ntf sttngs click.
     *
     * @param v the v
     */
    public void onNtfSttngsClick(View v) {
        // Does nothing while notifications are off.
        if (RECEIVE_NTFCTN_FLAG) {
            // On Android O and later sound and vibration are managed by the system notification
            // settings for this package, so that screen is opened instead of the in-app rows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

                startActivity(intent);
            } else {
                // On older versions the tap toggles the sound and vibration rows together, and
                // scrolls down when opening them.
                if (mNotifSoundLay.getVisibility() == View.VISIBLE
                        && mNotifVibroLay.getVisibility() == View.VISIBLE) {
                    mNotifSoundLay.setVisibility(View.GONE);
                    mNotifVibroLay.setVisibility(View.GONE);
                } else {
                    mNotifSoundLay.setVisibility(View.VISIBLE);
                    mNotifVibroLay.setVisibility(View.VISIBLE);
                    // scroll to the notification options
                    mScrollView.post(() -> mScrollView.smoothScrollTo(0,
                            mNotifSoundLay.getTop() * 2));
                }
            }
        }
    }

    /**
     * On sound sttng click.
     *
     * @param v the v
     */
    public void onSoundSttngClick(View v) {
        // Same default URI form as in onCreate, so the stored value can be compared as a string.
        Uri defaultRingtoneUri = Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.notification_sound);
        // Launch the Default Ringtone Picker.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                defaultRingtoneUri);
        // When the stored sound is the app's default, the picker is given the system default URI
        // as the existing selection.
        if (NTFCTN_SOUND_URI.equals(defaultRingtoneUri.toString())) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Settings.System.DEFAULT_RINGTONE_URI);
        } else if (NTFCTN_SOUND_URI.equals("")) {
            // An empty stored URI (silent) is passed as a null existing URI, which the picker
            // shows as silent.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(NTFCTN_SOUND_URI));
        }
        // The choice comes back in onActivityResult under REQUEST_CODE_RINGTONEPICKER.
        startActivityForResult(intent, REQUEST_CODE_RINGTONEPICKER);

    }

    /**
     * On use code click.
     *
     * @param v the v
     */
    public void onUseCodeClick(View v) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.use_invite);
        builder.setMessage(R.string.have_invite_question);
        builder
                .setPositiveButton(R.string.yes,
                        (dialog, id) -> {
                            // Using an invitation code needs a fresh login, so the user is logged
                            // out fully before LoginRegActivity opens with "use_invite".
                            logoutSavePrefs(); // completely logout
                            SettingsActivity.this.finish();
                            Intent i = new Intent();
                            i.putExtra("use_invite", true);
                            i.setClass(SettingsActivity.this,
                                    LoginRegActivity.class);
                            startActivity(i);
                        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }

    /**
     * On diagnosis click.
     *
     * @param v the v
     */
    public void onDiagnosisClick(View v) {
        startActivity(new Intent(context, DiagnosisActivity.class));
    }

    /**
     * On rate click.
     *
     * @param v the v
     */
    public void onRateClick(View v) {
        // The dialog is forced to show and its upper bound is set to 4; the review listener below
        // handles the rating.
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "support@mail.example");
        fiveStarsDialog
                .setRateText(getString(R.string.rate5stars_text))
                .setTitle(getString(R.string.rate_kidcontrol))
                .setForceMode(true)
                .setUpperBound(4)
                .setNegativeReviewListener(null)
                .setReviewListener(new ReviewListener() {
                    @Override
                    public void onReview(int ratingScore) {
                        // Stores that the star dialog should not show again before leaving for the
                        // store.
                        mAppPrefs.put("dnt_show_star", true);
                        try {
                            // Tries the Play Store app first; if no activity handles the market
                            // scheme, the web store page is opened instead.
                            startActivity(rateIntentForUrl("market://details"));
                        } catch (ActivityNotFoundException e) {
                            startActivity(rateIntentForUrl("http://play.google.com/store/apps/details"));
                        }
                    }
                })
                .showAfter(-1);
    }

    /**
     * On off secure entry.
     *
     * @param v the v
     */
    public void onOffSecureEntry(View v) {
        // The app lock can only be toggled when the device has a secure keyguard; otherwise the
        // user is told to set one up.
        if (isPatternEnabled()) {
            showAuthenticationScreen();
        } else {
            makeSnackbar(mCoordinatorLayout, getResources().getString(R.string.system_pattern_null),
                    Snackbar.LENGTH_SHORT, R.color.accent_red, R.color.white).show();
        }
    }

    /**
     * On send sos click.
     *
     * @param v the v
     */
    public void onSendSosClick(View v) {
        // Leaves this screen for SosActivity, passing the current mode.
        finish();
        Intent sosStngs = new Intent();
        sosStngs.setClass(this, SosActivity.class);
        sosStngs.putExtra("isParentXtra", IS_PARENT);
        startActivity(sosStngs);
    }

    /**
     * On log out click.
     *
     * @param v the v
     */
    public void onLogOutClick(View v) {
        // request login
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.logout_dscrptn);
        builder.setMessage(USER_EMAIL_STR);
        builder
                .setPositiveButton(R.string.yes,
                        (dialog, id) -> {
                            // Clears the session state and black box records before opening the
                            // login screen.
                            logoutSavePrefs();
                            finish();
                            startActivity(new Intent(context, LoginRegActivity.class));
                        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Had add watch click.
     *
     * @param v the v
     */
    public void onAddWatchClick(View v) {
        // Leaves settings for the add-device screen.
        finish();
        startActivity(new Intent(this, AddDeviceActivity.class));
    }

    /**
     * Shows a tooltip dialog message
     *
     * @param message - the message String
     */
    public void showTooltip(String message) {
        // Plain message dialog shared by the tooltip handlers.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okButton, null);
        builder.show();
    }

    public void initToolTipsViews() {
        ImageView butt;

        // Each tooltip icon is red until its help was opened once, then gray; the flags are set by
        // the onToolTip handlers.
        boolean isShown = mAppPrefs.getBoolean("ttipTmOut", false);
        butt = findViewById(R.id.ttip_img_tmout);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipLctn", false);
        butt = findViewById(R.id.ttip_img_lctn);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipLbs", false);
        butt = findViewById(R.id.ttip_img_lbs);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipMode", false);
        butt = findViewById(R.id.ttip_img_mode);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipNtfctns", false);
        butt = findViewById(R.id.ttip_img_ntfctns);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipSecurity", false);
        butt = findViewById(R.id.ttip_img_security);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        isShown = mAppPrefs.getBoolean("ttipBbox", false);
        butt = findViewById(R.id.ttip_img_bbox);
        butt.setImageResource(isShown ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

    }

    public void onToolTipTmout(View view) {
        // The first open stores the seen flag and greys the icon; later opens only show the text.
        // The other tooltip handlers follow the same pattern.
        if (!mAppPrefs.getBoolean("ttipTmOut", false)) {
            mAppPrefs.put("ttipTmOut", true);
            ImageView butt = findViewById(R.id.ttip_img_tmout);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_tmout));
    }

    public void onToolTipLctn(View view) {
        if (!mAppPrefs.getBoolean("ttipLctn", false)) {
            mAppPrefs.put("ttipLctn", true);
            ImageView butt = findViewById(R.id.ttip_img_lctn);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_show_lctn));
    }

    public void onToolTipChangeMode(View view) {
        if (!mAppPrefs.getBoolean("ttipMode", false)) {
            mAppPrefs.put("ttipMode", true);
            ImageView butt = findViewById(R.id.ttip_img_mode);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_change_mode));
    }

    public void onToolTipUseLbs(View view) {
        if (!mAppPrefs.getBoolean("ttipLbs", false)) {
            mAppPrefs.put("ttipLbs", true);
            ImageView butt = findViewById(R.id.ttip_img_lbs);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_use_lbs));
    }

    public void onToolTipBbox(View view) {
        if (!mAppPrefs.getBoolean("ttipBbox", false)) {
            mAppPrefs.put("ttipBbox", true);
            ImageView butt = findViewById(R.id.ttip_img_bbox);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
        builder.setTitle(getString(R.string.bbox_title));
        // Premium users get a plain OK; others get a button to the purchase screen and a "not now"
        // choice.
        if (CURR_ACC_STATUS > 0) {
            builder.setPositiveButton(R.string.okButton, null);
        } else {
            builder.setPositiveButton(R.string.premium_title, (dialog, whichButton) -> {
                Intent intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                intent.putExtra("iAmFrom", 5);
                startActivityForResult(intent, REQUEST_CODE_BUY_PREMIUM);
            });
            builder.setNegativeButton(R.string.not_now, null);
        }
        // The body comes from the dialog_blackbox layout, not from a message string.
        builder.setView(R.layout.dialog_blackbox);
        builder.show();
    }

    public void onToolTipNtfctns(View v) {
        if (!mAppPrefs.getBoolean("ttipNtfctns", false)) {
            mAppPrefs.put("ttipNtfctns", true);
            ImageView butt = findViewById(R.id.ttip_img_ntfctns);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_ntfctns));
    }

    public void onToolTipSecurity(View view) {
        if (!mAppPrefs.getBoolean("ttipSecurity", false)) {
            mAppPrefs.put("ttipSecurity", true);
            ImageView butt = findViewById(R.id.ttip_img_security);
            butt.setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_security));
    }

    private String decodeK() {
        String s = "MIIBIjYBKalbnRyQmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaHX8V2RK7Hu9WIbX8O0NTEl3nTK6kZSF5Uqc7VLLm47ftoGvguyHW5hWFgM/JL9uKYgCGqHTkvxs5vkSL9n6Tb/gXxTzkwM4cSf8E78JCOhgYMEf1cjPq6TpgdZ1xE/xMlBHsXokgnIb6SOhOpGihYKoRgR6xByT1Pur804F+6+ik8+GbLOQ/J5dABo1HGb2LA+TqV0kzcisGY/iipMr1hM1UAVigKHRZCQnwXtXcain8ytQLKCPu3LwM/Akg5LRSiEmaoisffX4aSXPCY0rRilnR5hufV4LRQfw3M4TENP+1B5qIdGtYPSb3dfRMENu9gZmgYUfx5kp5hK1R3rRrKWidaqab";
        // Drops the first 16 characters and swaps the case of every ASCII letter, leaving digits
        // and symbols as they are; for example 'A' (65) becomes 'a' (97) and 'b' (98) becomes 'B'
        // (66). The result is passed to BillingProcessor as its key.
        byte[] arr = s.substring(16).getBytes();
        // swap letter case
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] >= 65 && arr[i] <= 90) { //A - Z
                arr[i] = (byte) ((arr[i] - 65) + 97);
            } else if (arr[i] >= 97 && arr[i] <= 122) { //a - z
                arr[i] = (byte) ((arr[i] - 97) + 65);
            }
        }
        // Rebuilt with the platform default charset; the input is plain ASCII, so each byte is one
        // character.
        return new String(arr);
    }


    /**
     * Gets the curr ringtone name.
     *
     * @param currentRingtoneUri the current ringtone uri
     * @return the curr ringtone name
     */
    private String getCurrRingtoneName(Uri currentRingtoneUri) {
        // Starts from "none", which is returned when the URI is null or no ringtone can be loaded
        // for it.
        String name = getString(R.string.none);

        if (currentRingtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(
                    getApplicationContext(), currentRingtoneUri);
            if (ringtone != null)
                name = ringtone.getTitle(this);
            // A title equal to the numeric id of the app's raw sound is replaced by the app label,
            // the same rule as in onActivityResult.
            if (name.equalsIgnoreCase(String.valueOf(R.raw.notification_sound))) {
                name = getApplicationInfo().loadLabel(getPackageManager()).toString();
            }
        }

        return name;
    }

    /**
     * Checks if is pattern enabled.
     *
     * @return true, if is pattern enabled
     */
    private boolean isPatternEnabled() {
        // True when the device has a PIN, pattern or password, which the credential confirmation
        // needs.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Sets the curr intrvl tview.
     */
    private void setCurrIntrvlTview() {
        // Shows the stored interval, for example 15 as "15 " plus the localized minutes word.
        mIntervalText.setText(CURR_INTERVAL + " " + getString(R.string.minutes));
        mIntervalText.setTextColor(ContextCompat.getColor(context, R.color.accent2));
    }

    /**
     * Sets the curr vibrate tview.
     */
    private void setCurrVibrateTview() {
        // Values 0 to 3 match the vibro_arr entries; any other value is shown as the default mode.
        switch (CURR_NTFCTN_VIBRATE) {
            case 0:
                mNotifVibroText.setText(R.string.vbr_off);
                break;
            case 1:
                mNotifVibroText.setText(R.string.vbr_default);
                break;
            case 2:
                mNotifVibroText.setText(R.string.vbr_short);
                break;
            case 3:
                mNotifVibroText.setText(R.string.vbr_long);
                break;
            default:
                mNotifVibroText.setText(R.string.vbr_default);
        }
    }

    /**
     * Show authentication screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen with a custom description
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Checked again here; a null intent from the keyguard manager means no confirmation screen
        // is started and the flag stays unchanged.
        if (keyguardManager.isKeyguardSecure()) {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null,
                    getString((PROTECT_ENTRY_FLAG ? R.string.scrty_confirm_off : R.string.scrty_confirm_on)));
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }
    }

    /**
     * A utility function to replace the functionality of {@link Snackbar#make(View,
     * CharSequence, int)}} which allows us to change the snackbar's text color.
     *
     * @param parentView      required for displaying the SnackBar
     * @param snackTitle      the SnackBar's text to display
     * @param length          The amount of time to display the message. Can be {@link Snackbar#LENGTH_LONG} or {@link
     *                        Snackbar#LENGTH_SHORT}.
     * @param backgroundColor the background color of the snackbar view
     * @param messageColor    the text color of the message in this snackbar view
     * @return the snackbar view that just have been created and set up
     */
    @NonNull
    private Snackbar makeSnackbar(@NonNull View parentView, @NonNull CharSequence snackTitle, int length, int backgroundColor, int messageColor) {
        // Builds the snackbar without showing it; callers call show().
        final Snackbar snackbar = Snackbar.make(parentView, snackTitle, length);
        // change snackbar text color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColor));
        // The message view is looked up by the support library's snackbar_text id to recolour it.
        final TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), messageColor));
        return snackbar;
    }

    /**
     * Logout save prefs.
     */
    private void logoutSavePrefs() {
        // Clears login state, token, app lock and discount link, and resets the account info to
        // status 0 in the same status:payload:date form that confirmPremiumPurchase writes.
        mAppPrefs.put("isLogin", false);
        mAppPrefs.put("token", "");
        mAppPrefs.put("pflag", false); // no need in it if user logged out
        mAppPrefs.put("accStatInfo", "0:null:null");
        // The black box is always switched off for a logged-out user, and its records are removed
        // below.
        mAppPrefs.put("kcBboxIsOn", false); // return black box for logged out users always off
        mAppPrefs.put("isSidOidAdded", false);
        mAppPrefs.put("discountLink", "");
        clearBboxIfNeeded();
    }

    private void clearBboxIfNeeded() {
        // Records are deleted only when open() returns more than 0; close() is always called.
        BlackBoxRecords boxRecords = new BlackBoxRecords(this);
        if (boxRecords.open() > 0)
            boxRecords.deleteAllRecords();
        boxRecords.close();
    }

    /**
     * Rate intent for url.
     *
     * @param url the url
     * @return the intent
     */
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // The store opens as its own document task and is not kept in history, so returning leaves
        // it.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Location settings UI update and event handlers setting
     */
    private void lctnSttngsUiUpdate() {

        // visually show that use lbs is diasabled and bbox as well
        mUseLbsTitleText.setTextColor(ContextCompat.getColor(this, (DONT_SEND_LOCATION ? R.color.textlght1 : R.color.textdark1)));
        // Both titles are greyed while location sending is off, since both features depend on it.
        mBboxTitleText.setTextColor(ContextCompat.getColor(this, (DONT_SEND_LOCATION ? R.color.textlght1 : R.color.textdark1)));

        // setup event listeners
        if (DONT_SEND_LOCATION) {
            // Listeners are removed before the forced setChecked(false) calls, so turning the
            // switches off does not run their handlers; the off state is then stored directly.
            mLbsOnOffSwitch.setOnCheckedChangeListener(null);
            mLbsOnOffSwitch.setClickable(false);
            mLbsOnOffSwitch.setChecked(false);
            mBboxOnOffSwitch.setOnCheckedChangeListener(null);
            mBboxOnOffSwitch.setClickable(false);
            mBboxOnOffSwitch.setChecked(false);
            useLbs = false;
            mAppPrefs.put("useLbs", useLbs);
            BBOX_ENABLED = false;
            mAppPrefs.put("kcBboxIsOn", BBOX_ENABLED);
        } else {
            // With location on, the switches become clickable and their listeners are attached
            // again.
            mLbsOnOffSwitch.setClickable(true);
            mBboxOnOffSwitch.setClickable(true);
            mBboxOnOffSwitch
                    .setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Premium users toggle the black box freely; turning it off also clears
                        // its stored records.
                        if (CURR_ACC_STATUS > 0) {
                            BBOX_ENABLED = isChecked;
                            mAppPrefs.put("kcBboxIsOn", BBOX_ENABLED);
                            if (!isChecked) clearBboxIfNeeded();
                        } else {
                            // Non-premium users cannot turn it on: the switch is flipped back and
                            // the black box dialog offers the purchase.
                            if (isChecked) {
                                mBboxOnOffSwitch.toggle();
                                BBOX_ENABLED = false;
                                onToolTipBbox(null);
                            }
                        }
                    });
            mLbsOnOffSwitch
                    .setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // LBS has no premium check; every change is stored at once.
                        useLbs = isChecked;
                        mAppPrefs.put("useLbs", useLbs);
                    });

        }

    }

    private void accStatusChanged() {
        // Remembered so backAction asks MainActivity to refresh.
        CHANGE_OF_ACC_STATUS = true;
        // Rereads the stored account info, which the purchase screen or confirmPremiumPurchase may
        // have updated.
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(this).accStatus;
        mUpgradePremiumLay.setVisibility(View.GONE);
        // Confirmation runs only if billing is already initialized; otherwise onBillingInitialized
        // calls it later.
        verifyPurchases();
    }


    /*
     * (non-Javadoc)
     *
     * @see android.support.v7.app.AppCompatActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity is torn down.
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler#onBillingError(int, java.lang.Throwable)
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    /* (non-Javadoc)
     * @see com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler#onProductPurchased(java.lang.String,
     * com.anjlab.android.iab.v3.TransactionDetails)
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // the 1st time remove ads: immediately set the flag
        if (productId.equals("mpm.remove.ads")) {
            // The ad removal is stored at once and its row hidden; it is not part of the premium
            // confirmation flow.
            RM_ADS_PURCHASED_FLAG = true;
            mAppPrefs.put("kcRmAdsPref", true);
            mRemoveAdsLay.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler#onPurchaseHistoryRestored()
     */
    @Override
    public void onPurchaseHistoryRestored() {
        // restore the 'remove ads' feature
        RM_ADS_PURCHASED_FLAG = mBillingProcessor.isPurchased("mpm.remove.ads");
        // Writes the restored state even when false, so a refunded ad removal turns the flag off.
        mAppPrefs.put("kcRmAdsPref", RM_ADS_PURCHASED_FLAG);
        // The row returns only for non-premium accounts that do not own the ad removal.
        mRemoveAdsLay.setVisibility(!RM_ADS_PURCHASED_FLAG && CURR_ACC_STATUS <= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * On billing initialized.
     */
    @Override
    public void onBillingInitialized() {
        // Purchases are allowed only from this point on.
        readyToPurchase = true;

        // restore the already purchased 'remove ads' feature
        if (mBillingProcessor.isPurchased("mpm.remove.ads")) {
            RM_ADS_PURCHASED_FLAG = true;
            mRemoveAdsLay.setVisibility(View.GONE);
            mAppPrefs.put("kcRmAdsPref", RM_ADS_PURCHASED_FLAG);
        }

        // Called here because accStatusChanged may have run before billing was ready, when
        // verifyPurchases returned early.
        verifyPurchases();
    }

    private void verifyPurchases() {
        // Returns early until billing is initialized. Each product is confirmed only when owned
        // and not yet marked confirmed, so repeated calls do not report the same purchase twice.
        if (!readyToPurchase) return;

        // confirm all the purchases
        if (mBillingProcessor.isPurchased("kc.android.lifetime2") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kc.android.lifetime2"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("kc.android.lifetime2"), true);
        if (mBillingProcessor.isPurchased("kc.android.lifetime") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kc.android.lifetime"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("kc.android.lifetime"), true);
        if (mBillingProcessor.isPurchased("k\u0441.lifetime.blackfriday.sale") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "k\u0441.lifetime.blackfriday.sale"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("k\u0441.lifetime.blackfriday.sale"), true);
        if (mBillingProcessor.isPurchased("k\u0441.lifetime.christmas.sale") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "k\u0441.lifetime.christmas.sale"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("k\u0441.lifetime.christmas.sale"), true);
        if (mBillingProcessor.isPurchased("kk.lifetime.spring.sale") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kk.lifetime.spring.sale"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("kk.lifetime.spring.sale"), true);
        if (mBillingProcessor.isPurchased("k\u0441.lifetime.school.sale") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "k\u0441.lifetime.school.sale"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("k\u0441.lifetime.school.sale"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        if (mBillingProcessor.isPurchased("null") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null"))
            confirmPremiumPurchase(mBillingProcessor.getPurchaseTransactionDetails("null"), true);
        // Subscriptions are checked with isSubscribed and their subscription details, and are
        // passed as not one-time so they are never consumed.
        if (mBillingProcessor.isSubscribed("kc.android.subscription") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kc.android.subscription"))
            confirmPremiumPurchase(mBillingProcessor.getSubscriptionTransactionDetails("kc.android.subscription"), false);
        if (mBillingProcessor.isSubscribed("kc.android.subscription.20discount") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kc.android.subscription.20discount"))
            confirmPremiumPurchase(mBillingProcessor.getSubscriptionTransactionDetails("kc.android.subscription.20discount"), false);
        if (mBillingProcessor.isSubscribed("kc.android.monthlysub") && !SharedPrefsHelper.getPurchaseIsConfirmed(context, "kc.android.monthlysub"))
            confirmPremiumPurchase(mBillingProcessor.getSubscriptionTransactionDetails("kc.android.monthlysub"), false);
    }


    private void confirmPremiumPurchase(TransactionDetails details, boolean isOneTime) {
        // The product id from the purchase data picks the stored status prefix: the two yearly
        // subscriptions give "2:", the monthly one "3:", anything else "1:".
        String skuID = details.purchaseInfo.purchaseData.productId;
        // account status: 1 - one-time purchase; 2 - subscription; 3 - monthly subscription
        String accStatusStorePref = "";
        switch (skuID) {
            case "kc.android.subscription":
            case "kc.android.subscription.20discount":
                accStatusStorePref = "2:";
                break;
            case "kc.android.monthlysub":
                accStatusStorePref = "3:";
                break;
            default:
                accStatusStorePref = "1:";
                break;
        }
        // status, dev payload and purchase date
        String devPayload = CryptUtils.genDevPayload(this);
        // The purchase time is formatted as yyyy-MM-dd with US locale, so the stored value reads
        // "<status>:<payload>:<yyyy-MM-dd>".
        String purchaseTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(details.purchaseTime);
        accStatusStorePref = accStatusStorePref + devPayload + ":" + purchaseTime;
        // The account info is stored before the server answers, so premium applies even if the
        // report fails.
        SharedPrefsHelper.putAccInfoPref(this, accStatusStorePref);

        // report also to server
        KCHttpClient.confirmPurchase(SettingsActivity.this, details, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing or non-numeric "status" leaves -1, which counts as not confirmed.
                int status = -1;
                try {
                    status = response.getInt("status");
                } catch (JSONException ignored) {
                }
                // Only a server status of 1 marks the purchase confirmed; failures leave it
                // unconfirmed, so verifyPurchases retries on a later call.
                if (status == 1) {
                    // One-time products other than the ad removal are consumed after confirmation;
                    // subscriptions never are.
                    if (isOneTime) // consume only one-time purchases
                        if (!skuID.equals("mpm.remove.ads")) // don't consume remove ads
                            mBillingProcessor.consumePurchase(skuID);
                    // set confirmation
                    SharedPrefsHelper.setPurchaseIsConfirmed(SettingsActivity.this, skuID);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            }
        });

    }

    /**
     * Back action.
     */
    @SuppressWarnings("ConstantConditions")
    public void backAction() {
        // Returns to MainActivity with "back"; "rfrsh" is added when the account status changed
        // during this visit.
        finish();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("back", true);
        if (CHANGE_OF_ACC_STATUS) intent.putExtra("rfrsh", true);
        // show ads
        if (!mAppPrefs.getBoolean("kcRmAdsPref", false) && SharedPrefsHelper.getAccInfoPref(this).accStatus == 0)
            intent.putExtra("show_ad", true);
        // "show_ad" is added only when the ad removal is not stored and the stored account status
        // is exactly 0.
        startActivity(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the toolbar's up arrow.
        backAction();
    }

}
