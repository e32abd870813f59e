/*
 * Robolectric tests of location handling around MainActivity. They cover alarms and the quick
 * location after sign-in, the location permission screens, the location-off dialog and its
 * twice-a-day limit, the problems snackbar leading to DiagnosisActivity, off mode, the child
 * screen without a map, the daily update check, the Diagnosis fix buttons, and SMS location opened
 * from the web bridge. Each test starts signed in, with fine location granted and a GPS last-known
 * fix at latitude 59.43. The location tests read the results back from ImportTrayPreferences, the
 * shadow AlarmManager and BackendServer. Start helpers reset MainActivity.webAppView before
 * building, and fromLauncher goes through LoginRegActivity the way a real start does.
 */
package app.talvevio;

import static app.talvevio.TestSupport.find;
import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import app.talvevio.tools.TimestampTools;
import backend.BackendServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Location on the main screen, the child's screen, the update check, Diagnosis and SMS location. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndInfoTest {

	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
	private static final int UPDATE = NotificationID.UPDATE_NOTIFICATION_ID;

	private Application app;
	private ImportTrayPreferences prefs;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.signIn(app, true);
		// Granted by default, so any test that needs the permission screens denies it itself.
		shadowOf(app).grantPermissions(FINE);
		prefs = new ImportTrayPreferences(app);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(59.43);
		// 59.43 is the latitude that signedInStartSchedulesAlarmsAndSendsQuickLocation expects on
		// the backend.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Opens the main screen as a successful sign-in does */
	private ActivityController<MainActivity> afterSignIn() {
		// The field is static, so it is cleared before each build; otherwise a value kept from an
		// earlier activity would carry into the new one.
		MainActivity.webAppView = null;
		// These are the same extras that LoginRegActivityTest expects on the intent a successful
		// sign-up or sign-in starts.
		Intent i = new Intent(app, MainActivity.class).putExtra("rfrsh", true).putExtra("quick_location", true);
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	/** Starts the app from the launcher, which opens the main screen */
	public static ActivityController<MainActivity> fromLauncher() {
		MainActivity.webAppView = null;
		Activity login = Robolectric.buildActivity(LoginRegActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The launcher intent goes to LoginRegActivity, and MainActivity is built from the intent
		// that activity started next.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** The shown view with this text, or null. */
	public static View shown(Activity a, int stringId) {
		return find(a.getWindow().getDecorView(), a.getString(stringId), true);
	}

	@Test
	public void signedInStartSchedulesAlarmsAndSendsQuickLocation() {
		ActivityController<MainActivity> main = afterSignIn();

		// 5 * 60000 = 300000 ms between repeats.
		assertEquals(5 * 60000L, alarms.peekNextScheduledAlarm().interval);
		// The location send runs in the background, so the test polls until updatetime is set
		// before asking the backend for the latest latitude.
		waitFor(() -> prefs.getLong("updatetime", 0L) != 0L);
		assertEquals(59.43, BackendServer.latestLocation(AppID.getAppID(app)).get("lat"));
		// The foreground tracking flag is on while the screen is resumed and is cleared by pause.
		assertTrue(prefs.getBoolean("fgTrackingFlag", false));

		main.pause();
		assertFalse(prefs.getBoolean("fgTrackingFlag", true));
	}

	@Test
	public void permissionScreensRationaleDeniedNeverAsk() {
		// Denied permission leads through three screens: the rationale first, then the denied
		// screen when the system still allows a rationale, then the never-ask screen with a
		// settings button when it does not.
		shadowOf(app).denyPermissions(FINE);
		MainActivity main = fromLauncher().get();
		assertNotNull(shown(main, R.string.rationale_location));
		shown(main, R.string.button_allow).performClick();
		assertEquals(FINE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
		main.onRequestPermissionsResult(0, new String[] {FINE}, denied);
		assertNotNull(shown(main, R.string.denied_location));

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
		main.onRequestPermissionsResult(0, new String[] {FINE}, denied);
		shown(main, R.string.title_activity_settings).performClick();
		assertEquals(1, ShadowToast.shownToastCount()); // MDToast shows itself: the caller calls no show()
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// No alarm is scheduled while the permission is missing.
		assertNull(alarms.peekNextScheduledAlarm());

		shadowOf(app).grantPermissions(FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Coming back from the app settings with the permission granted schedules the alarm and
		// takes the never-ask screen away.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarms.peekNextScheduledAlarm());
		assertNull(shown(main, R.string.neverask_location));
	}

	@Test
	public void locationOffOffersSettingsTwiceADayAndProblemsOpenDiagnosis() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// Set so only the location-off path is exercised; the add-user spotlight stays off.
		prefs.put("addUsrShowed", true); // the add-user spotlight would hide the snackbar
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		// The last update is 3600000 ms, one hour, old; Diagnosis later shows its time in the red
		// accent colour.
		prefs.put("updatetime", System.currentTimeMillis() - 3600000L);
		ActivityController<MainActivity> main = fromLauncher();
		// The location-off dialog, whose positive button opens the location source settings.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(main.get()).getNextStartedActivity().getAction());

		main.pause().resume();
		// Pause and resume bring back the same dialog, so no new one is made.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		// 13 * 3600000 = 46800000 ms, more than the 12 hours of a twice-a-day limit, so the full
		// restart below shows a fresh dialog.
		prefs.put("askLctnSttngs", System.currentTimeMillis() - 13 * 3600000L);
		// back to the app: the problems snackbar waits on the loaded page
		main.pause().stop().restart().resume();
		assertNotSame(dialog, ShadowDialog.getLatestDialog());

		// a snackbar another screen left showing goes first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The problems snackbar button opens DiagnosisActivity, which is then built from that
		// intent.
		shown(main.get(), R.string.problems_snack_bttn).performClick();
		Intent diagnosis = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(DiagnosisActivity.class.getName(), diagnosis.getComponent().getClassName());
		Activity diag = Robolectric.buildActivity(DiagnosisActivity.class, diagnosis).setup().get();
		assertNotNull(shown(diag, R.string.diag_lctn_off));
		assertEquals(diag.getColor(R.color.accent_red),
				((TextView) diag.findViewById(R.id.diag_last_upd_txt)).getCurrentTextColor());
	}

	@Test
	public void offModeSetsNoAlarm() {
		prefs.put("offMode", true);
		fromLauncher();
		// In off mode the launcher start schedules no alarm at all.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void childWithoutMapShowsIntervalAndTheUpdateTheAlarmSends() {
		prefs.put("isParent", false);
		prefs.put("map4child", false);
		prefs.put("intervalInMinutes", 15);
		MainActivity main = fromLauncher().get();
		// A child without the map sees the 15-minute interval text and the no-update text until
		// the first location is sent.
		assertNotNull(shown(main, R.string.fifteen_minutes));
		assertNotNull(shown(main, R.string.child_no_update));

		// Firing the scheduled alarm sends a location; the test waits for the no-update text to go
		// and then finds the stored updatetime formatted by TimestampTools.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitFor(() -> shown(main, R.string.child_no_update) == null);
		assertNotNull(find(main.findViewById(R.id.service_last_update_time_text),
				TimestampTools.toString(prefs.getLong("updatetime", 0L)), true));
	}

	@Test
	public void updateCheckRunsOnceADay() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The backend reports version 175, which leads to the update notification. The finally
		// block puts back 174, so later tests see the usual value.
		BackendServer.setVersion(175);
		try {
			afterSignIn();
			waitFor(() -> shadowOf(nm).getNotification(UPDATE) != null);
			long checked = prefs.getLong("lstUpdtCheck", 0L);
			nm.cancel(UPDATE);

			afterSignIn();
			assertTrue(checked > 0);
			// A second start within the same day leaves lstUpdtCheck unchanged, so no second check
			// ran.
			assertEquals(checked, prefs.getLong("lstUpdtCheck", 0L));

			// 25 * 3600000 = 90000000 ms, more than a day back, so the third start checks again
			// and notifies.
			prefs.put("lstUpdtCheck", checked - 25 * 3600000L);
			afterSignIn();
			waitFor(() -> shadowOf(nm).getNotification(UPDATE) != null);
			assertNotNull(shadowOf(nm).getNotification(UPDATE));
		} finally {
			BackendServer.setVersion(174);
		}
	}

	@Test
	public void diagnosisShowsEachProblemWithItsFix() {
		// Four problems at once: no network, no permission, off mode, and no battery exemption.
		// Each one shows its button.
		shadowOf(app).denyPermissions(FINE);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		prefs.put("offMode", true);
		Activity diag = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
		String[] fixes = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				SettingsActivity.class.getName(), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
		int[] buttons = {R.id.diag_conn_bttn, R.id.diag_lctn_bttn, R.id.diag_offmode_bttn, R.id.diag_battery_bttn};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(View.VISIBLE, diag.findViewById(buttons[i]).getVisibility());
			diag.findViewById(buttons[i]).performClick();
			Intent fix = shadowOf(diag).getNextStartedActivity();
			// In-app fixes are compared by the component class name and system ones by the intent
			// action.
			assertEquals(fixes[i], fix.getComponent() != null ? fix.getComponent().getClassName() : fix.getAction());
		}
	}

	@Test
	public void smsLocationScreenFromTheBridgeOpensMessaging() {
		shadowOf(app).denyPermissions(FINE);
		MainActivity main = fromLauncher().get();
		// The bridge method is called with a name and the coordinates 12 and 34, and the SMS
		// screen is built from the intent it starts.
		new KCWebAppInterface(main).openSmsLocationAcivity("Mia", 12, 34);
		Activity sms = Robolectric.buildActivity(SmsLocationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) sms.findViewById(R.id.sms_lctn_text)).getText().toString().contains("Mia"));

		ComponentName messages = new ComponentName("org.example.messages", "Compose");
		IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
		smsto.addDataScheme("smsto");
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		// A messaging activity that handles SENDTO with the smsto scheme, so the button's intent
		// resolves to a target.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(messages);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(messages, smsto);
		shown(sms, R.string.sms_location_bttn).performClick();
		// The message body carries the two coordinates given to the bridge.
		assertEquals("#kcloc 12 34#", shadowOf(sms).getNextStartedActivity().getStringExtra("sms_body"));
	}
}
