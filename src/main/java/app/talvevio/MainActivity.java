/*
 * Main screen of the app, with two modes. For a parent, or a child with the map turned on, it
 * hosts one statically held AdvancedWebView that loads a web app with the stored token and then
 * drives it by calling named JavaScript functions at lifecycle points. For a child with the map
 * turned off, it shows a simple status layout with the tracking interval and the last update time.
 * One-shot intent extras are read in onCreate into boolean fields, and onResume acts on those
 * fields and clears them. Location permission flows through the PermissionsDispatcher callbacks
 * and sets alarm-based tracking to foreground in onStart and back in onPause. A broadcast receiver
 * lives from onCreate to onDestroy and lets other components trigger snackbars, ads, notification
 * changes, a premium refresh and the avatar chooser-to-crop-to-upload chain.
 */
package app.talvevio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BboxPromoActivity;
import app.talvevio.blackbox.BlackBoxService;
import app.talvevio.location.AlarmManagerUtils;
import app.talvevio.location.LocationUtils;
import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.BatteryOpt;
import app.talvevio.tools.ColorUtils;
import app.talvevio.tools.DynamicLinksTools;
import app.talvevio.tools.FbaseAnalyticsTools;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.TimestampTools;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.tools.security.Randomizer;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MySnackbar;
import app.talvevio.ui.ratedialog.FiveStarsDialog;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vlonjatg.progressactivity.ProgressRelativeLayout;
import com.yalantis.ucrop.UCrop;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends LockActivity implements AdvancedWebView.Listener {

    private static final String TAG = "MAIN_ACT";
    /**
     * Preference store behind almost every decision here: role, login, token, menu dismissals, ad
     * removal, tracking mode and one-shot screens. It is created first in onCreate because the
     * layout choice depends on it.
     */
    private ImportTrayPreferences mAppPrefs;

    CoordinatorLayout mCoordinatorLay;
    private ProgressRelativeLayout mProgressLay;
    private Snackbar mSnackbar;
    private ProgressDialog mProgressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    ImageView starButton;
    ImageView shareBttn;
    private ImageView addUsrBttn;
    /**
     * Shared by the star rotation timer and the share pulse timer. Only one of them is ever made
     * per menu build, because the star needs dnt_show_star false and the share needs it true.
     */
    private Timer starTimer;

    private TextView txtServiceUpdateTime;
    private TextView txtServiceInterval;

    CustomApplication customApp;

    private final String sptlghtId1 = "firstID";
    private BroadcastReceiver mBroadcastReceiver;

    int mColorPrimary;
    int mColorPrimaryDark;

    /**
     * Static, so the same WebView and its loaded page outlive a recreated activity. Each onCreate
     * detaches it from its old parent and attaches it to the new layout.
     */
    static AdvancedWebView webAppView;

    /**
     * Becomes true as soon as LoadWebApp issues the load, not when the page finishes. onResume
     * uses it to skip reloading, and onPause uses it to decide whether to tell the page it went to
     * background.
     */
    private boolean myWebViewLoaded = false;
    private boolean spotlightIsVisible = false;
    /**
     * Read once in onCreate from isParent, defaulting to true. onCreateOptionsMenu reads the
     * preference again rather than this field.
     */
    private boolean isParent;
    private boolean showMap4Child = true;

    /**
     * The needTo... flags carry a request from the launching intent in onCreate to onResume. The
     * page is only driven from onResume, and each flag is cleared there once acted on.
     */
    private boolean needToShowFAQ = false;
    private boolean needToShowPlaces = false;
    boolean needToWatchSetup = false;
    boolean needToOpenSupport = false;
    /**
     * Set after a location denial, so the next rationale screen shows the denied wording instead
     * of the first-time wording.
     */
    private boolean locationDenyWasClicked = false;
    /**
     * Set on a storage denial, so the never-ask callback that follows right after is told not to
     * show its settings screen.
     */
    private boolean storageDenyWasClicked = false;

    /**
     * Target ids for an avatar change. They are kept from the change_avatar broadcast through the
     * picture chooser and the crop until the upload, and -1 means no change is pending.
     */
    private int avatarChangeOid;
    private int avatarChangeSid;

    /**
     * Request codes must differ so onActivityResult can tell results apart. REQUEST_CODE_INVITE
     * and REQ_CODE_NEVERASK_STORAGE have no branch of their own, so their results reach the final
     * else that forwards to the WebView, unless the result code equals UCrop.RESULT_ERROR.
     */
    private int REQ_CODE_CHECK_CONNECTION = 100;
    private int REQ_CODE_NEVERASK_LOCATION = 101;
    private int REQ_CODE_NEVERASK_STORAGE = 102;
    private int REQUEST_SELECT_PICTURE = 555;
    private int REQUEST_CODE_INVITE = 923;

    /**
     * Shows a TapTargetView highlight over v and dismisses any snackbar first, so it is not drawn
     * on top. Tapping the target works like the add-user button. Either tapping or dismissing
     * stores addUsrShowed, so onCreateOptionsMenu never schedules the highlight again.
     */
    private void showSpotlight(View v, String headt, String subt, String spotlightId){

        spotlightIsVisible = true;
        dismissSnackbar();

        TapTargetView.showFor(this,
                TapTarget.forView(v, headt, subt)
                        .outerCircleColor(R.color.kc_darkgreen)
                        .targetCircleColor(R.color.kc_green3)
                        .titleTextSize(20)
                        .titleTextColor(R.color.my_accent)
                        .descriptionTextSize(16)
                        .descriptionTextColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(false)
                        .targetRadius(60), new TapTargetView.Listener() {

                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        spotlightIsVisible = false;
                        Bundle bundle = FbaseAnalyticsTools.getAddUserClickBundle();
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        startActivity(new Intent(MainActivity.this, AddDeviceActivity.class));
                        // Stored before finish, so the next MainActivity instance already sees the
                        // highlight as shown.
                        mAppPrefs.put("addUsrShowed", true);
                        finish();
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                        mAppPrefs.put("addUsrShowed", true);
                    }
                });
    }

    /**
     * Create and register broadcast receiver
     */
    private void registerBroadcastReceiver() {
        // Each extra is checked on its own, so one broadcast can trigger several of the actions
        // below.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getBooleanExtra("show_snack", false)) {
                    String txt = intent.getStringExtra("mssg");
                    // A missing color extra gives 0, which MySnackbar.getSnackBackColor maps to a
                    // background resource before the snack is built.
                    int color = intent.getIntExtra("color", 0);
                    int colorId = MySnackbar.getSnackBackColor(color);
                    if (mCoordinatorLay != null){
                        MySnackbar.getShortColorSnack(
                                MainActivity.this,
                                mCoordinatorLay, txt, colorId).show();
                    }
                }
                if (intent.getBooleanExtra("show_ad", false)) {
                    // Copied onto the activity intent because showOrNotAds reads the activity
                    // intent and not the broadcast. The flag then makes it show an interstitial,
                    // and the extra is removed once that is done.
                    getIntent().putExtra("show_ad", true);
                    showOrNotAds();
                }

                // When both extras are set, the on branch wins and off is ignored.
                if (intent.getBooleanExtra("onTrackerNotify", false)) {
                    customApp.showPermanentNotification();
                } else if (intent.getBooleanExtra("offTrackerNotify", false)) {
                    customApp.hidePermanentNotification();
                }

                // Skipped when there is no WebView, as in the child view without a map, because
                // actionRefresh uses webAppView without checking it.
                if (intent.getBooleanExtra("rfrsh_premium", false) && webAppView != null) {
                    actionRefresh();
                    MySnackbar.getShortColorSnack(
                            MainActivity.this,
                            mCoordinatorLay,
                            MainActivity.this.getString(R.string.acc_premium_ntfctn),
                            R.color.accent_green).show();
                }

                if (intent.getBooleanExtra("change_avatar", false)) {
                    // The broadcast intent itself is passed through, so chooseImage can read the
                    // oid and sid extras once storage permission is settled.
                    MainActivityPermissionsDispatcher.chooseImageWithPermissionCheck(
                            MainActivity.this, intent);
                }

                // In the child status view, every broadcast refreshes the interval and the update
                // time, whatever extras it carried.
                if (!isParent && !showMap4Child) {
                    updateChildNotMapView();
                }
            }
        };

        // Only broadcasts with this exact action reach the receiver. It is unregistered in
        // onDestroy, one registration per onCreate.
        IntentFilter filter = new IntentFilter("kidcontrol.updatebroadcast");
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customApp = ((CustomApplication) getApplication());
        mAppPrefs = new ImportTrayPreferences(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mColorPrimary = ColorUtils.getThemePrimaryColor(this);
        mColorPrimaryDark = ColorUtils.getThemePrimaryDarkColor(this);

        // Chosen before setContentView, because the role decides which layout, and whether a
        // WebView, is used.
        isParent = mAppPrefs.getBoolean("isParent", true);

        // Creates notification channels for devices running Android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyTools.createNotificationsChannels(this);
        }

        // setting cookie manager
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager has to exist before its sync can be started and
        // stopped in onResume and onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);

        // The daily version check runs only when a connection is present.
        if (ConnUtil.checkConn(this)) {
            SharedPrefsHelper.dailyNewVersionCheck(this);
        }

        if (isParent) {
            // showing map
            setContentView(R.layout.activity_main_parentview);
            if (webAppView == null) {
                webAppView = new AdvancedWebView(this);
                // Passing false to clearCache drops only the in-memory cache and leaves cached
                // files on disk.
                webAppView.clearCache(false);
                webAppView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The listener is rebound so page events from the shared WebView reach this
                // instance and not an earlier one.
                webAppView.setListener(this, this);
            } else {
                webAppView.clearCache(false);
                webAppView.setListener(this, this);
                ((ViewGroup)webAppView.getParent()).removeView(webAppView);
            }
            ViewGroup view = findViewById(R.id.firstViewGroup);
            // Index 0 puts the WebView first among the children of firstViewGroup, so it is drawn
            // under the others.
            view.addView(webAppView, 0);
            // The launch extras are handled in priority order: rfrsh, openFAQ, openPlaces,
            // openWatchSets, then openSupportChat. Only the first true one is acted on and reset
            // on the intent. For example, with openFAQ and openPlaces both true, only
            // needToShowFAQ is set and openPlaces stays true on the intent.
            boolean refresh = getIntent().getBooleanExtra("rfrsh", false);

            boolean openFAQ = getIntent().getBooleanExtra("openFAQ", false);
            boolean openPlaces = getIntent().getBooleanExtra("openPlaces", false);
            boolean openWatchSets = getIntent().getBooleanExtra("openWatchSets", false);
            boolean openSupportChat = getIntent().getBooleanExtra("openSupportChat", false);
            if (refresh) {
                getIntent().putExtra("rfrsh", false);
                // Loads right away, which sets myWebViewLoaded, so the following onResume does not
                // load the page a second time.
                actionRefresh();
            } else if (openFAQ) {
                getIntent().putExtra("openFAQ", false);
                if (webAppView != null ) {
                    needToShowFAQ = true;
                }
            } else if (openPlaces) {
                getIntent().putExtra("openPlaces", false);
                needToShowPlaces = true;
            } else if (openWatchSets) {
                getIntent().putExtra("openWatchSets", false);
                needToWatchSetup = true;
            } else if (openSupportChat) {
                getIntent().putExtra("openSupportChat", false);
                needToOpenSupport = true;
            }
        } else {

            // The map is shown to a child unless map4child has been stored as false.
            showMap4Child = mAppPrefs.getBoolean( "map4child", true);

            if (!showMap4Child) {
                setContentView(R.layout.activity_main_childview);
                txtServiceUpdateTime = findViewById(R.id.service_last_update_time_text);
                txtServiceInterval = findViewById(R.id.service_interval_txt);
                // Filled in at once. The receiver and onResume refresh it later.
                updateChildNotMapView();
            } else {
                // Same WebView attachment as in the parent branch, but only the rfrsh extra is
                // honoured here.
                setContentView(R.layout.activity_main_parentview);
                if (webAppView == null) {
                    webAppView = new AdvancedWebView(this);
                    webAppView.clearCache(false);
                    webAppView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    webAppView.setListener(this, this);
                } else {
                    webAppView.clearCache(false);
                    webAppView.setListener(this, this);
                    ((ViewGroup)webAppView.getParent()).removeView(webAppView);
                }
                ViewGroup view = findViewById(R.id.firstViewGroup);
                view.addView(webAppView, 0);
                boolean refresh = getIntent().getBooleanExtra("rfrsh", false);
                if (refresh) {
                    getIntent().putExtra("rfrsh", false);
                    actionRefresh();
                }
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar title is the app label from the package manager, not a fixed string.
            getSupportActionBar().setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        // Both views must exist in either layout. Snackbars use the coordinator, and the progress
        // layout switches between content, loading and error screens.
        mCoordinatorLay = findViewById(R.id.rootCoordinatorLay);

        mProgressLay = findViewById(R.id.progressActivity);

        // Registered after the views are found, so handlers that use mCoordinatorLay have it.
        registerBroadcastReceiver();

        // The banner is loaded only when getShowAdsFlag allows ads. Otherwise adView keeps the
        // visibility set in the layout.
        if (getShowAdsFlag()) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void updateChildNotMapView() {

        // The stored interval in minutes is mapped to a string resource id.
        // Constants.DEFAULT_INTERVAL is used when none is stored.
        int serviceInterval = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);
        int intervalId = SharedPrefsHelper.getIntervalStringId(serviceInterval);
        txtServiceInterval.setText(intervalId);

        long updatetime = mAppPrefs.getLong("updatetime", 0L);
        // An updatetime of 0 means no update has been recorded, so the time text keeps what the
        // layout set.
        if (updatetime != 0L) {
            txtServiceUpdateTime.setText(TimestampTools.toString(updatetime));
        }

    }

    private boolean getShowAdsFlag() {
        // rmAds holds the negation of kcRmAdsPref, so it is true while that preference is unset or
        // false. Ads need that and an accStatus of 0.
        boolean rmAds = !mAppPrefs.getBoolean("kcRmAdsPref", false);
        boolean accNotPrm = SharedPrefsHelper.getAccInfoPref(this).accStatus == 0;
        return rmAds && accNotPrm;
    }

    private void showOrNotAds() {
        if (getShowAdsFlag()) {
            // With the show_ad extra, an interstitial is shown once and the extra removed.
            // Otherwise one is only loaded.
            if (getIntent().getBooleanExtra("show_ad", false)) {
                getIntent().removeExtra("show_ad");
                customApp.showInterstitial();
            } else {
                customApp.loadInterstitial();
            }
        }
    }

    /**
     * Handles connection check, permission settings, picture choosing
     * and cropping results; other results go to the WebView
     * @param requestCode - activity request code
     * @param resultCode - activity result code
     * @param intent - returned intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Back from Wi-Fi settings, the activity restarts itself with the same intent, so onCreate
        // and the connection check run again.
        if (requestCode == REQ_CODE_CHECK_CONNECTION) {
            this.finish();
            startActivity(getIntent());
        } else if (requestCode == REQ_CODE_NEVERASK_LOCATION) {
            // Back from app settings, the location check runs again. It ends in goLocation if
            // permission is now granted, or in the rationale and denied callbacks if not.
            MainActivityPermissionsDispatcher.goLocationWithPermissionCheck(this, true);
        } else if (requestCode == REQUEST_SELECT_PICTURE) {
            // A cancelled pick leaves the avatar ids as they were. A successful pick without data
            // clears them.
            if (resultCode == RESULT_OK) {
                Uri result = intent.getData();
                if (result != null) {
                    openUcrop(result);
                } else {
                    avatarChangeOid = -1;
                    avatarChangeSid = -1;
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(intent);
            showProgressDialog(getString(R.string.loading_message));
            // postAvatarData takes a File, so only file-scheme results are uploaded. openUcrop
            // writes to a file Uri in the cache directory.
            if (resultUri != null && resultUri.getScheme().equals("file")) {
                try {
                    KCHttpClient.postAvatarData(new File(resultUri.getPath()),
                            mAppPrefs.getString("token", ""),
                            avatarChangeOid, avatarChangeSid, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    resetParams4AvatarChanging();
                                    runOnUiThread(() -> {
                                        hideProgressDialog();
                                        MySnackbar.getShortColorSnack(
                                                customApp.getContext(),
                                                mCoordinatorLay,
                                                getString(R.string.error),
                                                R.color.accent_red).show();
                                        // After an upload, the page's updateLastStates is called
                                        // with 2 on failure and 1 on success.
                                        webAppView.loadUrl("javascript:updateLastStates(2)");
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        resetParams4AvatarChanging();
                                        runOnUiThread(() -> {
                                            hideProgressDialog();
                                            webAppView.loadUrl("javascript:updateLastStates(1)");
                                        });
                                    } else {
                                        resetParams4AvatarChanging();
                                        runOnUiThread(() -> {
                                            hideProgressDialog();
                                            MySnackbar.getShortColorSnack(
                                                    customApp.getContext(),
                                                    mCoordinatorLay,
                                                    getString(R.string.error),
                                                    R.color.accent_red).show();
                                            webAppView.loadUrl("javascript:updateLastStates(2)");
                                        });
                                    }
                                }
                            });
                } catch (Exception e) {
                    // The catch handles exceptions thrown while starting the upload. These happen
                    // on the main thread, so the UI is updated directly.
                    resetParams4AvatarChanging();
                    hideProgressDialog();
                    MySnackbar.getShortColorSnack(
                            this,
                            mCoordinatorLay,
                            getString(R.string.error) + "\n" + e.getMessage(),
                            R.color.accent_red).show();
                }
            } else {
                resetParams4AvatarChanging();
                hideProgressDialog();
                MySnackbar.getShortColorSnack(
                        this,
                        mCoordinatorLay,
                        getString(R.string.error),
                        R.color.accent_red).show();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Checked for any request code that got this far. UCrop's error message is appended
            // right after the error text, with no separator.
            final Throwable cropError = UCrop.getError(intent);
            resetParams4AvatarChanging();
            String err = getString(R.string.error);
            err = cropError != null ? err + cropError.getMessage() : err;
            MySnackbar.getShortColorSnack(
                    this,
                    mCoordinatorLay,
                    err,
                    R.color.accent_red).show();
        } else {
            if (webAppView != null) {
                // Results not handled above go to the WebView, so it can finish requests it
                // started itself.
                webAppView.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void showProgressDialog(String message) {
        // Each call creates a new dialog and overwrites the field. It cannot be cancelled by back
        // or outside touch, so it stays until hideProgressDialog.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    final void hideProgressDialog() {
        if (mProgressDialog != null) {
            // Dismisses only the dialog most recently stored in the field.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Create action bar items after activity creation
     * @param menu - menu object
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Every menu decision reads fresh preferences, so a rebuilt menu reflects dismissals made
        // since the last build.
        boolean isParentPref = mAppPrefs.getBoolean("isParent", true);
        boolean isLogin = mAppPrefs.getBoolean("isLogin", false);
        boolean dontShowStar = mAppPrefs.getBoolean("dnt_show_star", false);
        boolean dontShowShare = mAppPrefs.getBoolean("dnt_show_share", false);
        boolean addUsrShowed = mAppPrefs.getBoolean("addUsrShowed", false);

        // a former menu's animation timer stops with it
        if (starTimer != null) {
            starTimer.cancel();
        }

        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_kc_main, menu);

        MenuItem rateItem = menu.findItem(R.id.action_star);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        MenuItem addUserItm = menu.findItem(R.id.action_invite);

        // All optional items start hidden and are turned on per role below.
        rateItem.setVisible(false);
        shareItem.setVisible(false);
        addUserItm.setVisible(false);

        if (isParentPref) {
            // The rate star needs all of these: not dismissed, online, a draw from
            // Randomizer.getRandFrom1to5() below 3, and SharedPrefsHelper.moreThan24hours.
            if (!dontShowStar && ConnUtil.checkConn(this)
                    && Randomizer.getRandFrom1to5() < 3
                    && SharedPrefsHelper.moreThan24hours(this)){
                rateItem.setVisible(true);
                starButton = (ImageView) menu.findItem(R.id.action_star).getActionView();
                if (starButton != null){
                    starButton.setImageResource(R.mipmap.ic_rateapp_lime);
                    final Animation clockwise = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    final Animation counterClockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_ccw);
                    starTimer = new Timer();
                    // The first wobble comes after 4000 ms, then one every 5000 ms, each turning a
                    // random way. TimerTask runs on the timer thread, so the animation is posted
                    // to the UI thread.
                    starTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MainActivity.this.runOnUiThread(() -> {
                                if (new Random().nextBoolean()){
                                    starButton.startAnimation(clockwise);
                                } else {
                                    starButton.startAnimation(counterClockwise);
                                }
                            });
                        }
                    }, 4000, 5000);

                    // The click stops the wobble and its timer for good and hides the star before
                    // opening the rating dialog.
                    starButton.setOnClickListener(view -> {
                        starButton.clearAnimation();
                        starTimer.cancel();
                        starButton.setVisibility(View.GONE);
                        ShowRateAppDialog();
                    });
                }
            }

            // The add-user button is always shown to parents. Its click logs the same analytics
            // event as the spotlight and replaces this activity with AddDeviceActivity.
            addUserItm.setVisible(true);
            addUsrBttn = (ImageView) menu.findItem(R.id.action_invite).getActionView();
            if (addUsrBttn != null){
                addUsrBttn.setImageResource(R.mipmap.ic_add_new_usr);
                addUsrBttn.setOnClickListener(view -> {
                    Bundle bundle = FbaseAnalyticsTools.getAddUserClickBundle();
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    finish();
                    startActivity(new Intent(this, AddDeviceActivity.class));
                });
            }

            // The share button appears only after the star has been dismissed for good and while
            // share has not been used. It pulses after 1000 ms, then every 2000 ms.
            if (!dontShowShare && dontShowStar) {
                shareItem.setVisible(true);
                shareBttn = (ImageView) menu.findItem(R.id.action_share).getActionView();
                if (shareBttn != null){
                    shareBttn.setImageResource(R.drawable.ic_action_social_share);
                    final Animation anim = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);
                    starTimer = new Timer();
                    starTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            MainActivity.this.runOnUiThread(() -> shareBttn.startAnimation(anim));
                        }
                    }, 1000, 2000);

                    shareBttn.setOnClickListener(view -> {
                        shareBttn.clearAnimation();
                        starTimer.cancel();
                        // Stored before the invite starts, so the share button never comes back in
                        // later menus.
                        mAppPrefs.put("dnt_show_share", true);
                        startActivityForResult(DynamicLinksTools.getInviteIntent(this),
                                REQUEST_CODE_INVITE);
                        shareBttn.setVisibility(View.GONE);
                    });
                }
            }

            // Parents lose the SOS item, and children lose the refresh item. Children never load a
            // page through it.
            menu.removeItem(R.id.action_sos);
        } else {
            menu.removeItem(R.id.action_refresh);
        }

        // The first-run highlight is offered only to a logged-in parent, and only when the
        // progress layout shows content and not a loading or permission screen. The null check
        // covers an invite item without an action view.
        if (isLogin && isParentPref && !addUsrShowed) {
            // showing spotlight
            if (mProgressLay.isContentCurrentState()) {
                new Handler().postDelayed(() -> {
                    if (addUsrBttn != null){
                        showSpotlight(addUsrBttn, getString(R.string.add_new_user_text), getString(R.string.add_new_user_sub), sptlghtId1);
                    }
                }, 1200);
            }
        }

        return true;
    }

    public void ShowRateAppDialog() {
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "help@support.example")
                .setRateText(getString(R.string.rate5stars_text))
                .setTitle(getString(R.string.rate_kidcontrol))
                .setForceMode(true)
                .showNeverButton(true)
                .setUpperBound(4)
                .setNegativeReviewListener(null)
                .setReviewListener(rating -> {
                    // Stored before the store opens, so the star never comes back once a review
                    // has been started.
                    mAppPrefs.put("dnt_show_star", true);
                    try {
                        startActivity(SharedPrefsHelper.rateIntentForUrl(this,"market://details"));
                    } catch (ActivityNotFoundException e) {
                        // With no app for the market scheme, startActivity throws
                        // ActivityNotFoundException, and the web store address is opened instead.
                        startActivity(SharedPrefsHelper.rateIntentForUrl(this,"http://play.google.com/store/apps/details"));
                    }
                });

        fiveStarsDialog.showAfter(-1);

    }

    /**
     * Handle actionbar item actions
     * @param item - item instance
     * @return - boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                actionRefresh();
                return true;
            case R.id.action_settings:
                // Settings differ by role. A parent opens SettingsActivity. A child goes to
                // LoginRegActivity with child_want_sets, and this activity finishes first in both
                // cases.
                if (isParent) {
                    Bundle bundle = FbaseAnalyticsTools.getSettingsClickBundle();
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    finish();
                    startActivity(new Intent(this, SettingsActivity.class));
                } else {
                    finish();
                    Intent intent = new Intent(this, LoginRegActivity.class);
                    intent.putExtra("child_want_sets", true);
                    startActivity(intent);
                }
                return true;

            case R.id.action_sos:
                Intent intent = new Intent();
                intent.setClass(this, SosActivity.class);
                // SosActivity is told the role through isParentXtra.
                intent.putExtra("isParentXtra", isParent);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Force WebApp refresh
     */
    private void actionRefresh() {
        // Needs a non-null webAppView. Callers either have just created it or check it first.
        // LoadWebApp leaves myWebViewLoaded false when offline.
        webAppView.clearCache(false);
        LoadWebApp();
    }

    /**
     * Marks that the WebApp was already loaded before the configuration change
     * @param newConfig - new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached only for changes the manifest lets the activity handle itself, without being
        // recreated.
        if (myWebViewLoaded) {
            // so the WebApp is not loaded again on resume
            getIntent().putExtra("back", true);
        }
    }

    /**
     * Resume activity, check Play Services availability,
     * load WebApp and pass pending actions to it,
     * check if watch add time pref expired and need to retry add watch
     */
    @Override
    public void onResume() {
        super.onResume();

        // Pairs with stopSync in onPause, on the same SDK condition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            CookieSyncManager.getInstance().startSync();
        }

        // check if Google Play Services are available
        if (!checkPlayServices())
            return;

        // The child status view has no WebView, so it is refreshed and the rest is skipped.
        if (!isParent && !showMap4Child) {
            updateChildNotMapView();
            return;
        }

        if (webAppView != null) {
            // Loads only if no load has been issued yet and no back extra asks to keep the current
            // page.
            if (!myWebViewLoaded
                    && !getIntent().getBooleanExtra("back", false)) {
                LoadWebApp();
            }

            // Called on every resume. appGoToBackgraund in onPause is its counterpart.
            webAppView.loadUrl("javascript:appReturnFromBackgraund()");

            // At most one pending page action runs per resume, in this order: FAQ, watch setup,
            // support chat, places, then a newly added watch.
            if (needToShowFAQ) {
                webAppView.loadUrl("javascript:goFaq()");
                needToShowFAQ = false;
            } else if (needToWatchSetup) {
                String sid = getIntent().getStringExtra("sid");
                String oid = getIntent().getStringExtra("oid");
                // sid and oid are put straight into JavaScript source, so only integer strings
                // pass. For example, "12" and "7" give goToSettingsOfNewWatch(12,7). A failed
                // check skips the call, but the flag is still cleared.
                if (isNumericId(sid) && isNumericId(oid)) {
                    webAppView.loadUrl("javascript:goToSettingsOfNewWatch(" + sid + "," + oid + ")");
                    // The loading screen covers the page while it navigates, and content comes
                    // back after 3500 ms whatever happens.
                    showLoadingPage();
                    new Handler().postDelayed(() -> mProgressLay.showContent(), 3500);
                }
                needToWatchSetup = false;
            } else if (needToOpenSupport) {
                webAppView.loadUrl("javascript:goToChatWith(1,0)");
                showLoadingPage();
                new Handler().postDelayed(() -> mProgressLay.showContent(), 3500);
                needToOpenSupport = false;
            } else if (needToShowPlaces) {
                // Places opens after 4000 ms, not at once.
                new Handler().postDelayed(() -> webAppView.loadUrl("javascript:goPlaces()"), 4000);
                needToShowPlaces = false;
            } else if (getIntent().getBooleanExtra("watchadded", false)) {
                // Reset before use, so a later resume with the same intent does not focus the
                // watch again.
                getIntent().putExtra("watchadded", false);
                String sid = getIntent().getStringExtra("sid");
                String oid = getIntent().getStringExtra("oid");
                if (isNumericId(sid) && isNumericId(oid)) {
                    new Handler().postDelayed(() ->
                                    webAppView.loadUrl("javascript:focusToObject(" +
                                            sid + "," + oid + ")"),
                            900);
                }
            }
        }

        // check if adding a watch was started but no new watch came from the server
        long lastAddWatchTime = mAppPrefs.getLong("lastAddWatchTms", 0L);
        // A stored lastAddWatchTms of 0 means no watch addition is pending.
        if (lastAddWatchTime != 0) {
            long currTime = System.currentTimeMillis();
            // More than 300000 ms, which is five minutes, since the addition started counts as
            // failed. The time is reset afterwards, so the dialog appears once.
            if (currTime - lastAddWatchTime > 300000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogSttngs);
                builder.setMessage(R.string.add_watch_failed).setTitle(R.string.ooops);
                builder.setNegativeButton(R.string.okButton, null);
                builder.setPositiveButton(R.string.ask_support, (dialogInterface, i) -> {
                    webAppView.loadUrl("javascript:goToChatWith(1,0)");
                });
                builder.show();
                SharedPrefsHelper.resetLastWatchAddTimePref(this);
            }
        }

        // ads
        showOrNotAds();

        // notification
        if (mAppPrefs.getBoolean("showTrackerNotify", true)) {
            customApp.showPermanentNotification();
        }
    }

    /**
     * Callback for the result from requesting permissions.
     * @param requestCode The request code passed to requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets the generated dispatcher map the result to goLocation, chooseImage or the denial
        // callbacks.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Tells the WebApp it goes to background, switches location tracking
     * out of foreground mode and stops cookie sync on old devices
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only a page that was actually loaded is told it went to background.
        if (webAppView != null && myWebViewLoaded) {
            webAppView.loadUrl("javascript:appGoToBackgraund()");
        }

        // With permission, goLocation(false) stores background mode and restarts the alarms.
        // Without it, the alarms are cancelled. goLocation is called directly because permission
        // is already known here.
        if (Permissions.locationGranted(this)) {
            goLocation(false);
        } else {
            AlarmManagerUtils.cancelAlarms(this);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Granted: problems are checked and foreground tracking starts.
        if (Permissions.locationGranted(this)) {
            checkProblems();
            goLocation(true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)){
            MainActivityPermissionsDispatcher.goLocationWithPermissionCheck(this, true);
        } else {
            // Otherwise, meaning first run or never-ask, this screen's own first-time rationale is
            // shown. Its button starts the dispatcher check, which ends in showNeverAskForLocation
            // if the system will not ask again.
            showPermissionLocationMessage(
                    getString(R.string.and_now),
                    getString(R.string.rationale_location),
                    getString(R.string.button_allow),
                    view -> MainActivityPermissionsDispatcher.goLocationWithPermissionCheck(this, true));
        }
    }

    /**
     * The dispatcher calls this only after both location permissions are granted. Direct callers
     * must have checked already.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void goLocation(boolean mode) {
        // Replaces any permission screen with the page content.
        mProgressLay.showContent();
        // true while the activity is in foreground and false once paused. The alarms are restarted
        // after the flag is stored.
        mAppPrefs.put("fgTrackingFlag", mode);
        AlarmManagerUtils.restartAlarms(getApplicationContext());

        // The system location settings check is skipped while a FAQ or places request is waiting
        // to run.
        if (SharedPrefsHelper.showOrNotLctnDialog(this)
                && !needToShowFAQ
                && !needToShowPlaces) {
            LocationUtils.checkLocationSettings(this);
        }

        if (mode) {
            // The quick_location extra sends one location at once and is removed, so it fires
            // once.
            if (getIntent().getBooleanExtra("quick_location", false)) {
                getIntent().removeExtra("quick_location");
                LocationUtils.sendQuickLocation(this);
                // After a quick location, the SMS path runs only if SMS is not granted and
                // smsLocScrShowed is unset. Outside that branch, both remaining paths end in
                // showBboxPromoIfNeeded.
                if (!Permissions.smsGranted(this)
                        && !mAppPrefs.getBoolean("smsLocScrShowed", false)) {
                    showSmsLocationMessage();
                }
            } else if (!Permissions.smsGranted(this)
                    && !mAppPrefs.getBoolean("smsLocScrShowed", false)) {
                showSmsLocationMessage();
            } else {
                showBboxPromoIfNeeded();
            }
        }
    }

    /**
     * Load the WebApp if there is a connection
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void LoadWebApp() {
        // load your web page
        if (!ConnUtil.checkConn(this)) {
            // Offline leaves the flag false, so the next onResume tries the load again.
            myWebViewLoaded = false;
        } else {

            String token = mAppPrefs.getString("token", "");

            SharedPrefsHelper.useGoOrGo2(this);

            // The token becomes a path segment of the login address.
            String saveUrl = String.format("https://maps.app.example/user/loginandroid/%s/",
                    token);

            // The settings are applied again on every load and enable JavaScript, DOM storage, app
            // cache and file access.
            WebSettings settings = webAppView.getSettings();
            settings.setAppCachePath(getCacheDir().getAbsolutePath());
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            settings.setDomStorageEnabled(true);
            // enables javascript in webview
            settings.setJavaScriptEnabled(true);

            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Replaces the whole default user agent with a fixed string.
            settings.setUserAgentString("kc_android");

            // For interaction between javascript and android
            KCWebAppInterface webAppInterface = new KCWebAppInterface(this);
            // The page's JavaScript reaches KCWebAppInterface through the name Android. A new
            // instance is added on each load.
            webAppView.addJavascriptInterface(webAppInterface, "Android");

            // loading url
            Map<String, String> extraHeaders = new HashMap<>();
            // send device payload in header
            extraHeaders.put("rblrjynhjk", CryptUtils.genDevPayload(this));

            webAppView.loadUrl(saveUrl, extraHeaders);
            // Set when the load is issued, before any page callback arrives.
            myWebViewLoaded = true;
        }
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void chooseImage(Intent intent) {

        // -1 stands for a missing id and is sent on to the upload as is.
        avatarChangeOid = intent.getIntExtra("oid", -1);
        avatarChangeSid = intent.getIntExtra("sid", -1);

        Intent choosePhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        //noinspection SpellCheckingInspection
        choosePhotoIntent.setType("image/*");
        // Any content provider that offers an image can answer. The result returns under
        // REQUEST_SELECT_PICTURE and goes on to openUcrop.
        startActivityForResult(Intent.createChooser(choosePhotoIntent, "Select Picture"),
                REQUEST_SELECT_PICTURE);
    }

    final void resetParams4AvatarChanging() {
        // Called on every end of the avatar chain, so no later upload reuses old ids.
        avatarChangeOid = -1;
        avatarChangeSid = -1;
    }

    private static boolean isNumericId(String value) {
        // Accepts an optional minus sign followed by digits. For example, "-5" and "42" pass,
        // while null, "" and "4a" fail.
        return value != null && value.matches("-?\\d+");
    }

    private void openUcrop(Uri uri) {
        // The crop screen uses the theme colors, compression quality 10 and a 3:3 square crop.
        UCrop.Options options = new UCrop.Options();
        options.setActiveWidgetColor(mColorPrimary);
        options.setToolbarColor(mColorPrimary);
        options.setStatusBarColor(mColorPrimaryDark);
        options.setCompressionQuality(10);
        UCrop crop = UCrop.of(uri,
                Uri.fromFile(new File(getCacheDir(), "SampleCropImage.jpeg")));
        crop.withOptions(options);
        crop.withAspectRatio(3, 3).start(this);

    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showRationaleForLocation(final PermissionRequest request) {
        // The first rationale invites; after a denial the same screen shows the denied text.
        // request.proceed() asks the system again.
        showPermissionLocationMessage(
                getString(locationDenyWasClicked ? R.string.ooops : R.string.and_now),
                getString(locationDenyWasClicked ? R.string.denied_location : R.string.rationale_location),
                getString(R.string.button_allow),
                view -> request.proceed());
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showDeniedForLocation() {
        // ask again, now with the denied message
        locationDenyWasClicked = true;
        // A denial runs the check again at once, which brings back the rationale. This repeats
        // until permission is granted or the system stops asking.
        MainActivityPermissionsDispatcher.goLocationWithPermissionCheck(this, true);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showNeverAskForLocation() {
        showPermissionLocationMessage(
                getString(R.string.ooops),
                getString(R.string.neverask_location),
                getString(R.string.title_activity_settings),
                view -> {
                    // Opens the current app settings.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())), REQ_CODE_NEVERASK_LOCATION);
                    MDToast.makeText(this,
                            getString(R.string.permission_neverask_toast),
                            MDToast.LENGTH_LONG, 3);
                });
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForStorage(final PermissionRequest request) {
        // Asks for storage before the avatar chooser. Proceeding re-requests the permission.
        showPermissionStorageMessage(
                getString(R.string.ooops),
                getString(R.string.rationale_storage),
                getString(R.string.button_allow),
                view -> request.proceed());
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForStorage() {
        // skip the never-ask screen right after a denial
        storageDenyWasClicked = true;
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForStorage() {

        // Skipped when a denial came just before. The flag is cleared afterwards either way, so
        // the next never-ask callback shows the screen.
        if (!storageDenyWasClicked) {
            showPermissionStorageMessage(
                    getString(R.string.ooops),
                    getString(R.string.neverask_phone),
                    getString(R.string.title_activity_settings),
                    view -> {
                        // The error screen is cleared before leaving for settings, so the content
                        // shows on return.
                        mProgressLay.showContent();
                        // Opens the current app settings.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())), REQ_CODE_NEVERASK_STORAGE);
                        MDToast.makeText(this,
                                getString(R.string.permission_neverask_toast),
                                MDToast.LENGTH_LONG, 3);
                    });
        }
        storageDenyWasClicked = false;
    }

    /**
     * Needed so the dispatcher generates a checker for the SMS permissions. The body does nothing.
     */
    @NeedsPermission({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void needSmsMethod() {
        // this method is just placeholder for generated permission checker for sms
    }

    @OnNeverAskAgain({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showNeverAskForSms() {

        // Goes straight to app settings with no screen first. The request code has no branch in
        // onActivityResult.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())), REQ_CODE_NEVERASK_STORAGE);
        MDToast.makeText(this,
                getString(R.string.permission_neverask_toast),
                MDToast.LENGTH_LONG, 3);
    }

    private void showSmsLocationMessage() {
        // Only shows the promo check. No SMS screen is shown.
        showBboxPromoIfNeeded();
    }

    private void showBboxPromoIfNeeded() {
        // whatsNewShow is set before the promo starts, so BboxPromoActivity opens at most once per
        // install of the preference.
        if (!mAppPrefs.getBoolean("whatsNewShow", false)) {
            // setting pref for not launching the promo screen second time
            mAppPrefs.put("whatsNewShow", true);
            startActivity(new Intent(getApplicationContext(), BboxPromoActivity.class));
        }
    }

    /**
     * Show the storage permission screen
     */
    private void showPermissionStorageMessage(String head, String msg, String btn, View.OnClickListener listener) {
        // Each error screen first removes any snackbar and then fills the progress layout's error
        // state. onPageFinished will not replace that state with content.
        dismissSnackbar();
        mProgressLay.showError(R.drawable.avd_photo_card , head, msg, btn, listener);
    }

    private void showPermissionLocationMessage(String head, String msg, String btn, View.OnClickListener listener) {
        dismissSnackbar();
        mProgressLay.showError(R.drawable.avd_satellite , head, msg, btn, listener);
    }

    private void showCustomErrorPage(String text, String buttonText, View.OnClickListener listener) {
        dismissSnackbar();
        // The given text goes under a fixed first line.
        text = getString(R.string.something_wrong) + "\n" + text;
        mProgressLay.showError(R.drawable.ghost,getString(R.string.ooops), text, buttonText, listener);
    }

    private void showLoadingPage() {
        dismissSnackbar();
        mProgressLay.showLoading();
    }

    private void dismissSnackbar() {
        if (mSnackbar != null) {
            // Nulled so checkProblems can tell no problem snackbar is on screen.
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    /**
     * Check connection, location availability,
     * offline mode and battery optimization
     */
    public void checkProblems() {

        // Without location permission, the permission screen owns the layout, so nothing here
        // runs.
        if (!Permissions.locationGranted(this)) return;

        if (!ConnUtil.checkConn(this)) {
            dismissSnackbar();
            showCustomErrorPage(
                    getString(R.string.check_internet),
                    getString(R.string.title_activity_settings),
                    view -> {
                        // Opens the Wi-Fi settings.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),
                                REQ_CODE_CHECK_CONNECTION);
                    });
        } else if (mSnackbar == null && mProgressLay.isContentCurrentState()
                && (!LocationUtils.isLocationAvailable(this)
                || BatteryOpt.isEnabled(this))) {

            // offMode suppresses the problem snackbar completely.
            if (!mAppPrefs.getBoolean("offMode", false)) {

                mSnackbar = MySnackbar.getInfoActionSnack(
                        this,
                        mCoordinatorLay, 10000,
                        getString(R.string.problem_snack_mssg), getString(R.string.problems_snack_bttn),
                        view -> {
                            dismissSnackbar();
                            // Records whether the last update is older than 30 minutes before
                            // DiagnosisActivity starts, and passes it as old_last_upd.
                            boolean oldLast = SharedPrefsHelper.lastUpdateMoreThan30min(this);
                            Intent intent = new Intent(this, DiagnosisActivity.class);
                            intent.putExtra("old_last_upd", oldLast);
                            startActivity(intent);
                        });
                mSnackbar.show();
            }

        }
    }

    /**
     * Check if Google Play Services are available
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog appears only for errors the user can fix. Any failure returns false, and
            // onResume stops.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * In case if app is hidden with loading screen
     * @param url - webpage url
     * @param bitmap - webpage icon
     */
    @Override
    public void onPageStarted(String url, Bitmap bitmap) {
        // The loading screen is used only while location is granted, so it does not replace a
        // permission screen.
        if (Permissions.locationGranted(this)) {
            showLoadingPage();
        }
    }

    /**
     * In case if app is hidden with loading screen
     * @param url - uri
     */
    @Override
    public void onPageFinished(String url) {
        // Content is shown only if no error or permission screen is active, so a finished page
        // never hides one.
        if (Permissions.locationGranted(this) && !mProgressLay.isErrorCurrentState()) {
            mProgressLay.showContent();
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // -2 means host name can't be resolved, -8 means timeout
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT) {
            webAppView.loadData(
                    "<html><body style='background: white;'><h2 style='color: black; text-align:center'>" +
                            "Unable to load application." +
                            "</h2><p style='color: black; text-align:center'>" +
                            "Please check if your network connection is working properly and press refresh." +
                            "</p></body></html>", "text/html", "utf-8");
        }
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // no need for downloading
    }

    @Override
    public void onExternalPageRequest(String url) {
        // no external resources needed
    }

    /**
     * Handle back button backward browser navigation
     */
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only with no history left does the activity
        // finish.
        if (webAppView != null && webAppView.canGoBack()) {
            webAppView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Start bbox service if needed, unregister broadcast receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the star or share timer, so no more animations are posted.
        if (starTimer != null) {
            starTimer.cancel();
        }

        // With kcBboxIsOn, the black box service is started if BlackBoxService reports it is not
        // running. This runs on the way out.
        if (mAppPrefs.getBoolean("kcBboxIsOn", false)) {
            if (!BlackBoxService.isServiceRunning(getApplicationContext())) {
                startService(new Intent(getApplicationContext(), BlackBoxService.class));
            }
        }

        // Matches the registration in onCreate.
        this.unregisterReceiver(this.mBroadcastReceiver);
    }
}
