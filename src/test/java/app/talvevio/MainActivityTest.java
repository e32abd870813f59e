/*
 * Robolectric tests that drive MainActivity, the map screen, for a signed-in account. Each test
 * opens the screen from the launcher or from a built intent, then acts through the web view's
 * "Android" JavaScript interface, the toolbar menu or activity callbacks. It then checks the URLs
 * the web view loaded, the activities started, the preferences written and the notifications
 * shown. setUp clears the static web view and the snackbar manager and turns location on, so every
 * test starts from a quiet screen. open must run before any helper that reads main, js or the web
 * view, and each call replaces both fields.
 */
package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.TextView;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.security.XORencryption;
import backend.BackendServer;

import com.vlonjatg.progressactivity.ProgressRelativeLayout;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The map screen of a signed-in user: the web app, its "Android" bridge, the menu and pending actions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private ImportTrayPreferences prefs;
	private JSONObject reg;
	private MainActivity main;
	private KCWebAppInterface js;
	/**
	 * Texts gathered by the listener that recordSnacks installs; JUnit makes a new test instance
	 * per test, so the list starts empty each time.
	 */
	private final List<String> snacks = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = new ImportTrayPreferences(app);
		// The web view is static and outlives a test, so clearing it makes open build a fresh one;
		// js stays null when the screen makes none.
		MainActivity.webAppView = null;
		// Granted before sign-in and opening, so the screen finds nothing to ask for.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// location on and no battery optimisation: no problems snackbar
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// The account answer; tests read its token, oid and sid.
		reg = TestSupport.signIn(app, true);
		// the support library queues snackbars in a static manager that a former test's snackbar can hold
		Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	/** Opens the main screen as the launcher screen does for a signed-in user. */
	private void open() {
		// Started with ACTION_MAIN as the launcher would; for a signed-in user it starts the map,
		// whose intent is then used to open it.
		Activity login = Robolectric.buildActivity(LoginRegActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		open(shadowOf(login).getNextStartedActivity());
	}

	private void open(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs tasks already posted, without moving the clock, so work queued during creation and
		// resume has finished.
		idle(0);
		// Drops the starts the screen made by itself, so started() sees only what the test caused.
		shadowOf(main).clearNextStartedActivities();
		js = MainActivity.webAppView == null ? null : (KCWebAppInterface) web().getJavascriptInterface("Android");
	}

	private static void idle(long ms) {
		// Moves the looper's clock by ms and runs every task due by then, which is how the 2500
		// and 4000 ms waits reach delayed work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ShadowWebView web() {
		return shadowOf(MainActivity.webAppView);
	}

	private Intent started(Class<?> screen) {
		// Takes the oldest unread start; with none, getComponent throws a NullPointerException and
		// the test fails there.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Keeps the text of every snackbar shown on the screen, however briefly. */
	private void recordSnacks() {
		// Records each snackbar as its view is added to the coordinator, so one dismissed before
		// the assertion still counts; it replaces any earlier hierarchy listener on that layout.
		main.mCoordinatorLay.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Children without a snackbar text view are skipped.
				TextView text = child.findViewById(android.support.design.R.id.snackbar_text);
				if (text != null) {
					snacks.add(text.getText().toString());
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	private Menu menu() {
		return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean notificationShown() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(NotificationID.PERMANENT_NOTIFICATION_ID) != null;
	}

	/** The page's start shows the loading state and its finish the content, on the current screen. */
	private WebViewClient followsPageStates() {
		ProgressRelativeLayout progress = main.findViewById(R.id.progressActivity);
		WebViewClient client = web().getWebViewClient();
		// The client's callbacks are called directly with a dummy URL: the start must leave the
		// content state and the finish must return to it.
		client.onPageStarted(MainActivity.webAppView, "u", null);
		assertFalse(progress.isContentCurrentState());
		client.onPageFinished(MainActivity.webAppView, "u");
		assertTrue(progress.isContentCurrentState());
		return client;
	}

	@Test
	public void webAppLoadsAtTokenUrlWithPayloadAndBridgeAndFollowsPageStatesAndBack() throws Exception {
		open();
		assertNotNull(js);
		// Opening leaves the return-from-background script as the last URL, so the token URL shows
		// only after refresh asks for a full load.
		assertEquals("javascript:appReturnFromBackgraund()", web().getLastLoadedUrl());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals("https://maps.app.example/user/loginandroid/" + reg.optString("token") + "/",
				web().getLastLoadedUrl());
		// The extra header is Base64-decoded, passed through XORencryption.xor and parsed as JSON
		// whose id must equal this install's AppID.
		byte[] payload = Base64.decode(web().getLastAdditionalHttpHeaders().get("rblrjynhjk"), Base64.DEFAULT);
		assertEquals(AppID.getAppID(app), new JSONObject(new String(XORencryption.xor(payload))).getString("id"));

		WebViewClient client = followsPageStates();
		// A load error (code -2) replaces the page with loaded data holding the error text.
		client.onReceivedError(MainActivity.webAppView, -2, "no host", "u");
		assertTrue(web().getLastLoadData().data.contains("Unable to load application."));

		// With web history, back goes back a page and keeps the screen; with none, the screen
		// finishes.
		web().setCanGoBack(true);
		main.onBackPressed();
		assertEquals(1, web().getGoBackInvocations());
		assertFalse(main.isFinishing());
		web().setCanGoBack(false);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** Back from Settings, the map reuses the web view, whose page states now show on the new screen. */
	@Test
	public void mapOpenedAgainFollowsThePageStates() {
		open();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
		settings.onBackPressed();
		// Back from settings starts the map again; the check then runs against the new screen's
		// progress layout, so the reused web view's client must follow the current screen.
		open(shadowOf(settings).getNextStartedActivity());
		followsPageStates();
	}

	@Test
	public void bridgeOpensScreensAndAnswersForTheAccount() throws Exception {
		open();
		assertTrue(js.isParent());
		assertEquals(reg.getInt("oid"), js.getOid());
		assertEquals(reg.getInt("sid"), js.getSid());
		assertTrue(js.getPhoneInfo().contains(prefs.getString("email", "-")));
		assertFalse(js.isPremium());
		// The argument travels to the premium screen as its "iAmFrom" extra.
		js.startBuyPremium(3);
		assertEquals(3, started(PremiumActivity.class).getIntExtra("iAmFrom", 0));
		js.startAddDeviceActivity();
		started(AddDeviceActivity.class);
		js.openSmsLocationAcivity("Ann", 5, 6);
		assertEquals("Ann", started(SmsLocationActivity.class).getStringExtra("extraName"));
		js.navigationToLatLon(1.5f, 2.25f);
		// Coordinates are written with six decimals into a geo URI: 1.5 becomes 1.500000.
		assertEquals("geo:0,0?q=1.500000,2.250000", shadowOf(main).getNextStartedActivity().getDataString());
		js.makeCall("123");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:123", dial.getAction() + " " + dial.getDataString());
		js.openLink("https://a.example/x");
		assertEquals("https://a.example/x", shadowOf(main).getNextStartedActivity().getDataString());

		// A first field of 1 makes the account premium: the banner hides and buying premium starts
		// nothing.
		js.changeAccountType("1:null:null");
		assertTrue(js.isPremium());
		assertFalse(js.isBannerVisible());
		js.startBuyPremium();
		assertNull(shadowOf(main).getNextStartedActivity());

		recordSnacks();
		js.showSnack("hello", 1);
		// The snackbar is posted, so it shows only after the queued task runs.
		idle(0);
		assertEquals(List.of("hello"), snacks);
	}

	@Test
	public void zonesMarkGeofenceTipsUnlessNoneAndTokenResendIsHourly() throws Exception {
		open();
		// "0" zones leave the geofence tip unmarked; "2" stores the count and marks both tips.
		js.onDataZones("0");
		assertFalse(prefs.getBoolean("kcGfNtfShwd1", false));
		js.onDataZones("2");
		assertEquals(2, prefs.getInt("kcGfncsAmnt", 0));
		assertTrue(prefs.getBoolean("kcGfNtfShwd1", false) && prefs.getBoolean("kcGfNtfShwd2", false));

		JobScheduler jobs = TestSupport.jobScheduler(app);
		// The first call schedules one job; a second within the hour schedules none, even with the
		// queue emptied.
		js.resendToken();
		assertEquals(1, jobs.getAllPendingJobs().size());
		jobs.cancelAll();
		js.resendToken();
		assertEquals(0, jobs.getAllPendingJobs().size());
		// Moving the stored call time back by 3600001 ms, one hour and one millisecond, lets the
		// next call schedule again.
		prefs.put("lastResendTokenCall", prefs.getLong("lastResendTokenCall", 0L) - 3600001);
		js.resendToken();
		assertEquals(1, jobs.getAllPendingJobs().size());
	}

	/** Picks a picture in the chooser, crops it and waits for what the page is told. */
	private String pickCropAndUpload() throws Exception {
		// Resets the last loaded URL so the wait below can only be met by the upload's own script
		// call.
		MainActivity.webAppView.loadUrl("about:blank");
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// A 40 by 30 PNG in the cache folder stands as the picked picture.
		File png = new File(app.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picked file returns as the chooser's result, and the screen then starts the cropper
		// for a result.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
		// The cropper's result code and intent, whatever they are, go back to the screen as if it
		// had finished.
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The upload ends off the main looper, so the page's last URL is polled.
		TestSupport.waitFor(() -> web().getLastLoadedUrl().startsWith("javascript:updateLastStates"));
		return web().getLastLoadedUrl();
	}

	@Test
	public void avatarGoesThroughPermissionChooserAndCropToTheBackendOrReportsTheRefusal() throws Exception {
		open();
		recordSnacks();
		// The first change asks for storage permission, which the test grants and answers.
		js.changeAvatar(reg.getInt("oid"), reg.getInt("sid"));
		idle(0);
		ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// A successful upload tells the page 1 and leaves an avatar on the backend for the sid.
		assertEquals("javascript:updateLastStates(1)", pickCropAndUpload());
		assertNotNull(BackendServer.avatar(reg.getInt("sid")));

		// An oid one above the account's makes the upload fail: the page is told 2 and the only
		// snackbar is the error text.
		js.changeAvatar(reg.getInt("oid") + 1, reg.getInt("sid"));
		idle(0);
		assertEquals("javascript:updateLastStates(2)", pickCropAndUpload());
		assertEquals(List.of(main.getString(R.string.error)), snacks);
	}

	@Test
	public void parentMenuRatesSharesAndLeadsToAddingUsersAndSettings() {
		open();
		// A parent's menu has no SOS item.
		assertNull(menu().findItem(R.id.action_sos));
		// the spotlight on the add-user button
		idle(2500);
		View target = menu().findItem(R.id.action_invite).getActionView();
		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		// The spotlight is the last child added to the window's decor view.
		View spot = decor.getChildAt(decor.getChildCount() - 1);
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		// A touch at the centre of the invite button, then a click, lets the spotlight start the
		// add-user screen, finish the map and mark addUsrShowed.
		spot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0));
		spot.performClick();
		started(AddDeviceActivity.class);
		assertTrue(main.isFinishing() && prefs.getBoolean("addUsrShowed", false));

		open();
		// Opened again, the invite button itself starts the add-user screen.
		menu().findItem(R.id.action_invite).getActionView().performClick();
		started(AddDeviceActivity.class);
		// the rate star shows at random, 2 times in 5
		for (int i = 0; i < 60 && !menu().findItem(R.id.action_star).isVisible(); i++) {
			main.invalidateOptionsMenu();
			idle(0);
		}
		menu().findItem(R.id.action_star).getActionView().performClick();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) rate.findViewById(R.id.rate_bar)).setRating(5);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("market://details?id=app.talvevio", shadowOf(main).getNextStartedActivity().getDataString());

		// The menu is rebuilt before the share item is used; sharing starts ACTION_SEND for a
		// result and stores dnt_show_share.
		main.invalidateOptionsMenu();
		idle(0);
		menu().findItem(R.id.action_share).getActionView().performClick();
		assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		assertTrue(prefs.getBoolean("dnt_show_share", false));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		started(SettingsActivity.class);
	}

	/** Each menu's animation timer stops when the menu is made again, and the last one when the screen goes. */
	@Test
	public void menuAnimationTimersStopWithTheirMenuAndTheScreen() throws Exception {
		// Threads alive before the screen, so only timers this screen makes are collected.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		main = screen.get();
		Set<Thread> timers = new HashSet<>();
		// the rate star, with its timer, shows at random
		for (int i = 0; i < 30; i++) {
			main.invalidateOptionsMenu();
			idle(0);
			// java.util.Timer names its threads "Timer-" followed by a number.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Timer-") && !before.contains(t)) timers.add(t);
			}
		}
		screen.pause().stop().destroy();
		// Fails if the star never showed in 30 rebuilds, since then no timer was tested.
		assertFalse(timers.isEmpty());
		for (Thread t : timers) {
			// After destroy, each timer thread has one second to end.
			t.join(1000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void childWithMapGetsTheWebAppAndSosAndAsksSignInForSettings() {
		// A child account that still sees the map.
		prefs.put("isParent", false);
		open();
		assertNotNull(js);
		assertNull(menu().findItem(R.id.action_refresh));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sos));
		// SOS from a child carries isParentXtra false.
		assertFalse(started(SosActivity.class).getBooleanExtra("isParentXtra", true));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// A child reaches settings only through sign-in, flagged by child_want_sets, and the map
		// finishes.
		assertTrue(started(LoginRegActivity.class).getBooleanExtra("child_want_sets", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pendingActionsFromExtrasReachTheWebApp() {
		// Each pair is an extra name and the script the page must get; sid 7 and oid 8 appear as
		// (7,8), while support chat always gets (1,0).
		String[][] cases = {{"openFAQ", "goFaq()"}, {"openPlaces", "goPlaces()"},
				{"openWatchSets", "goToSettingsOfNewWatch(7,8)"}, {"openSupportChat", "goToChatWith(1,0)"},
				{"watchadded", "focusToObject(7,8)"}};
		// The launcher open builds the web view; each later open reuses it with "back" set, as
		// settings sends.
		open();
		for (String[] c : cases) {
			open(new Intent(app, MainActivity.class).putExtra("back", true).putExtra(c[0], true)
					.putExtra("sid", "7").putExtra("oid", "8"));
			// Four seconds let the delayed action reach the page; the extra's name labels a
			// failing case.
			idle(4000);
			assertEquals(c[0], "javascript:" + c[1], web().getLastLoadedUrl());
		}
	}

	private boolean addWatchFailedShown() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// No dialog, or one without a message view, counts as not shown.
		TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
		return message != null && main.getString(R.string.add_watch_failed).equals(message.getText().toString());
	}

	@Test
	public void addWatchPendingOverFiveMinutesOffersSupport() {
		// A pending add just now shows no dialog.
		prefs.put("lastAddWatchTms", System.currentTimeMillis());
		open();
		assertFalse(addWatchFailedShown());
		// 301000 ms is five minutes and one second ago, past the limit, so the dialog offers
		// support.
		prefs.put("lastAddWatchTms", System.currentTimeMillis() - 301000);
		open();
		assertTrue(addWatchFailedShown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("javascript:goToChatWith(1,0)", web().getLastLoadedUrl());
		// Taking the offer opens the support chat and resets the pending time to 0.
		assertEquals(0L, prefs.getLong("lastAddWatchTms", -1L));
	}

	@Test
	public void freeAccountsGetAdsOnRequestAndTheTrackerNotificationFollowsThePage() {
		open();
		// A free account shows the ad view.
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		// Without kcRmAdsPref the ad request leaves the intent alone; with it, show_ad is added,
		// and the next open hides the ad view.
		js.showAd();
		idle(0);
		assertFalse(main.getIntent().hasExtra("show_ad"));
		prefs.put("kcRmAdsPref", true);
		js.showAd();
		idle(0);
		assertTrue(main.getIntent().hasExtra("show_ad"));
		open();
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

		// The tracker notification follows the page's switch, and a new open keeps the last
		// choice.
		assertTrue(notificationShown());
		js.onOffTrackerNotification(false);
		idle(0);
		assertFalse(notificationShown());
		open();
		assertFalse(notificationShown());
		js.onOffTrackerNotification(true);
		idle(0);
		assertTrue(notificationShown());
	}
}
