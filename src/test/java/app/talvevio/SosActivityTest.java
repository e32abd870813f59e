/*
 * Robolectric tests of the SOS screen that parents open from settings. setUp signs in a parent
 * account on BackendServer and records the backend's last SOS for this device id as a baseline. It
 * then opens settings, clicks the SOS row and builds SosActivity from the intent settings started.
 * Each test taps the one button and advances main-looper time in whole seconds. A test treats an
 * SOS as sent only when BackendServer's last SOS for the device differs from that baseline.
 */
package app.talvevio;

import static app.talvevio.SettingsActivityTest.menu;
import static app.talvevio.SettingsActivityTest.shows;
import static app.talvevio.SettingsActivityTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import backend.BackendServer;

import java.time.Duration;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The SOS button a parent opens from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SosActivityTest {

	private Context ctx;
	private ImportTrayPreferences prefs;
	private JSONObject account;
	private SosActivity sos;
	private Long sentBefore;

	@Before
	public void setUp() throws Exception {
		// Every sound the screen plays is reported as 500 ms long with no preparation delay, so
		// playback finishes within the looper time the tests advance.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ctx = RuntimeEnvironment.getApplication();
		account = TestSupport.signIn(ctx, true);
		prefs = new ImportTrayPreferences(ctx);
		// May be null when this device has never sent an SOS; sent() compares with Objects.equals,
		// so a null baseline still works.
		sentBefore = BackendServer.lastSos(AppID.getAppID(ctx));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(ctx, SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.sttng_sos).performClick();
		// Built from the intent settings actually started, so the screen gets the same extras the
		// app passes it.
		sos = Robolectric.buildActivity(SosActivity.class, started(settings)).setup().get();
		idleFor(1); // the first visit's spotlight
	}

	private void tap() {
		sos.findViewById(R.id.button_lay).performClick();
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String button() {
		return ((TextView) sos.findViewById(R.id.text_in_bttn)).getText().toString();
	}

	/**
	 * True once the backend's last SOS changed during the test, e.g. from null to a value; a
	 * countdown that never fires keeps it false.
	 */
	private boolean sent() {
		return !Objects.equals(sentBefore, BackendServer.lastSos(AppID.getAppID(ctx)));
	}

	private Vibrator vibrator() {
		return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void countdownSendsTheSosAndSwitchesToSosMode() {
		menu(sos, R.id.tick_sound);
		// The spotlight pref is already set here because setUp idled through the first visit's
		// spotlight.
		assertTrue(prefs.getBoolean(SosActivity.PREF_FUNC_SOUND, false));
		assertTrue(prefs.getBoolean("sos1sptShowed", false));
		tap();
		// Tapping starts a countdown shown on the button from 10, with one 100 ms buzz.
		assertEquals("10", button());
		assertEquals(100, shadowOf(vibrator()).getMilliseconds());
		idleFor(5);
		// At 5 s into the 10 s countdown nothing may reach the backend yet.
		assertFalse(sent());
		idleFor(6);
		// 11 s in total have passed; the answer comes back over the network, so the test polls
		// until the interval pref changes to 1 before checking.
		TestSupport.waitFor(() -> prefs.getInt("intervalInMinutes", 0) == 1);
		assertTrue(sent());
		assertTrue(shows(sos, ctx.getString(R.string.sos_is_sent)));
		// After a sent SOS the device is in SOS mode: offMode is false and useLbs is true.
		assertFalse(prefs.getBoolean("offMode", true));
		assertTrue(prefs.getBoolean("useLbs", false));
	}

	@Test
	public void secondTapCancels() {
		menu(sos, R.id.tick_vibro);
		assertFalse(prefs.getBoolean(SosActivity.PREF_FUNC_VIBRATE, true));
		tap();
		// The second tap comes 3 s into the countdown; the 10 s that follow run well past the
		// countdown's end, proving the cancel stopped it.
		idleFor(3);
		tap();
		assertEquals("SOS", button());
		assertTrue(shows(sos, ctx.getString(R.string.sos_canceled)));
		idleFor(10);
		assertFalse(sent());

		sos.onBackPressed();
		// Back from the SOS screen returns to settings rather than just finishing.
		assertEquals(SettingsActivity.class.getName(), started(sos).getComponent().getClassName());
	}

	@Test
	public void noConnectionNoCountdown() {
		// With no active network, a tap only warns and buzzes a pattern; 11 s later nothing has
		// been sent.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap();
		assertTrue(shows(sos, ctx.getString(R.string.check_internet)));
		assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(vibrator()).getPattern());
		idleFor(11);
		assertFalse(sent());
	}

	@Test
	public void badUserAndMissingIds() throws Exception {
		// A sid 1000 above the registered one makes the backend refuse the SOS with a bad-user
		// error.
		prefs.put("sid", account.getInt("sid") + 1000);
		tap();
		idleFor(11);
		TestSupport.waitFor(() -> shows(sos, "BAD USER ERROR"));
		assertTrue(shows(sos, "BAD USER ERROR"));
		assertFalse(sent());

		// without oid and sid they are fetched for the next try
		prefs.put("oid", -1);
		tap();
		idleFor(11);
		// The missing oid is fetched from the backend after the failed try; the wait ends once oid
		// is no longer -1, and then both ids match the account again.
		TestSupport.waitFor(() -> prefs.getInt("oid", -1) != -1);
		assertEquals(account.getInt("oid"), prefs.getInt("oid", -1));
		assertEquals(account.getInt("sid"), prefs.getInt("sid", -1));
		assertFalse(sent());
	}
}
