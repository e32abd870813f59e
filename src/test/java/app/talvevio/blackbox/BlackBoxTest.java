/*
 * Tests the black box, which keeps location records while offline and sends them once online.
 * setUp signs in a parent, grants fine location and turns the feature on through kcBboxIsOn. at()
 * builds a GPS fix with only a latitude. move() delivers that fix and then runs 6 minutes of
 * main-looper time, more than one service interval. records.open() counts the records still kept,
 * and BackendServer.latestLocation shows what reached the backend.
 */
package app.talvevio.blackbox;

import static app.talvevio.LocationAndInfoTest.fromLauncher;
import static app.talvevio.LocationAndInfoTest.shown;
import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.SettingsActivity;
import app.talvevio.TestSupport;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import backend.BackendServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The black box: promo once, the service started on exit, offline records sent when online, clearing. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxTest {

	private Application app;
	private ImportTrayPreferences prefs;
	private BlackBoxRecords records;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = new ImportTrayPreferences(app);
		records = new BlackBoxRecords(app);
		TestSupport.signIn(app, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		prefs.put("kcBboxIsOn", true);
	}

	private static Location at(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		// Stamped with the current elapsed clock, which advances with the looper, so each fix
		// carries the time it was delivered.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** The device is here, then 6 minutes pass (more than the service's interval) */
	private void move(LocationManager lm, double lat) {
		shadowOf(lm).simulateLocation(at(lat));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
	}

	@Test
	public void promoOnceAndServiceStartedOnExit() {
		ActivityController<MainActivity> main = fromLauncher();
		// The promo is built from the intent the main screen started, as the app itself would open
		// it.
		Activity promo = Robolectric.buildActivity(BboxPromoActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		shown(promo, R.string.bbox_promo_bttn).performClick();
		assertEquals(PremiumActivity.class.getName(),
				shadowOf(promo).getNextStartedActivity().getComponent().getClassName());

		// Leaving the main screen starts BlackBoxService.
		main.pause().stop().destroy();
		assertEquals(BlackBoxService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second launch starts no activity, so the promo appears only once.
		assertNull(shadowOf(fromLauncher().get()).getNextStartedActivity());
	}

	@Test
	public void keepsLocationsOfflineAndSendsThemOnline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is saved before going offline so it can be restored later in the
		// test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		BlackBoxService service = Robolectric.buildService(BlackBoxService.class).create().get();

		shadowOf(cm).setActiveNetworkInfo(null);
		move(lm, 58.1);
		move(lm, 58.2);
		// Both fixes taken offline are kept as records instead of being sent.
		assertEquals(2, records.open());

		shadowOf(cm).setActiveNetworkInfo(online);
		move(lm, 58.3);
		waitFor(() -> records.open() == 0);
		// Once online, the kept records are sent and none stay open; the backend's latest location
		// is the second kept fix, 58.2.
		assertEquals(58.2, BackendServer.latestLocation(AppID.getAppID(app)).get("lat"));

		prefs.put("kcBboxIsOn", false);
		// With the feature turned off, the next interval ends with the service stopping itself.
		move(lm, 58.4);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void recordsClearedOnTurningOffAndOnLogout() {
		prefs.put("accStatInfo", "1:2030-01-01:a@mail.example");
		records.addRecord(at(57.0));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// setUp turned the feature on, so this click turns it off, which empties the records.
		settings.findViewById(R.id.swtch_bbox).performClick();
		assertEquals(0, records.open());

		records.addRecord(at(57.1));
		settings.findViewById(R.id.logout_lay).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, records.open());
	}
}
