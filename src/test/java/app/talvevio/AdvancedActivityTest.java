/*
 * Robolectric tests of AdvancedActivity, which edits four location values: speed limit, waiting
 * time, interval and fastest interval. The tests check the values stored in ImportTrayPreferences
 * under adv_* keys, the restore-defaults button, the error message for each bad value, how the
 * chosen app timeout limits the waiting time, and the intents from the menu items. Screen actions
 * go through the static helpers of SettingsActivityTest.
 */
package app.talvevio;

import static app.talvevio.SettingsActivityTest.choose;
import static app.talvevio.SettingsActivityTest.clickText;
import static app.talvevio.SettingsActivityTest.idle;
import static app.talvevio.SettingsActivityTest.menu;
import static app.talvevio.SettingsActivityTest.shows;
import static app.talvevio.SettingsActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;

import app.talvevio.prefs.ImportTrayPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location parameters screen, which only an intent opens. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {

	private Context ctx;
	private ImportTrayPreferences prefs;
	private AdvancedActivity adv;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = new ImportTrayPreferences(ctx);
		// Stored before the activity is built, so the first assertion shows that the screen loads
		// its fields from the preferences.
		prefs.put("adv_wait", 40000);
		adv = Robolectric.buildActivity(AdvancedActivity.class, new Intent(ctx, AdvancedActivity.class)).setup().get();
		idle();
	}

	private EditText field(int id) {
		return adv.findViewById(id);
	}

	private void save(String... values) {
		// The order matches the values passed to save: speed limit, waiting time, interval,
		// fastest interval.
		int[] ids = {R.id.editTextSpeedLim, R.id.editTextWait, R.id.editTextInterval, R.id.editTextFastest};
		// Only the first four values are used, so a case row that carries its expected message as
		// a fifth element can be passed as it is.
		for (int i = 0; i < ids.length; i++) field(ids[i]).setText(values[i]);
		clickText(adv, R.string.saveButton);
	}

	@Test
	public void loadsValidatesAndSavesTheParameters() {
		assertEquals("40000", field(R.id.editTextWait).getText().toString());
		// All four values are valid, and each is stored as an int under its own key.
		save("120", "30000", "8000", "2000");
		assertTrue(shows(adv, "SUCCESS. New params is saved"));
		assertEquals(120, prefs.getInt("adv_speed_filter", 0));
		assertEquals(30000, prefs.getInt("adv_wait", 0));
		assertEquals(8000, prefs.getInt("adv_lctn_int", 0));
		assertEquals(2000, prefs.getInt("adv_lctn_fast", 0));

		// Defaults are 300, 50000, 10000 and 1000; the interval also shows up again in its field.
		clickText(adv, R.string.adv_default);
		assertEquals(300, prefs.getInt("adv_speed_filter", 0));
		assertEquals(50000, prefs.getInt("adv_wait", 0));
		assertEquals("10000", field(R.id.editTextInterval).getText().toString());
		assertEquals(1000, prefs.getInt("adv_lctn_fast", 0));
	}

	@Test
	public void eachBadValueHasItsMessage() {
		// Each row changes one field of the valid set 120, 30000, 8000, 2000, and the fifth
		// element is the expected message. The checks cover zero, empty and non-numeric input, a
		// value at or above the app timeout, and a fastest interval equal to the interval.
		String[][] cases = {
				{"0", "30000", "8000", "2000", "ERROR: Incorrect speed limit"},
				{"120", "", "8000", "2000", "ERROR: Incorrect waiting time"},
				{"120", "300000", "8000", "2000", "ERROR: Waiting time ≥ App timeout"},
				{"120", "30000", "x", "2000", "ERROR: Incorrect interval"},
				{"120", "30000", "300000", "2000", "ERROR: Interval ≥ App timeout. Default intervals restored"},
				{"120", "30000", "8000", "0", "ERROR: Incorrect fastest interval"},
				{"120", "30000", "8000", "8000", "ERROR: Fastest interval ≥ Interval. Default intervals restored"}};
		for (String[] c : cases) {
			save(c);
			assertTrue(c[4], shows(adv, c[4]));
		}
		// The two interval cases whose messages say defaults are restored leave 10000 and 1000
		// both on screen and in the preferences.
		assertEquals("10000", field(R.id.editTextInterval).getText().toString());
		assertEquals(1000, prefs.getInt("adv_lctn_fast", 0));
		assertEquals(10000, prefs.getInt("adv_lctn_int", 0));
	}

	@Test
	public void longerTimeoutAllowsLongerWaiting() {
		menu(adv, R.id.action_timeout);
		// The timeout option at index 2 stores 15 minutes, which is 900000 ms. A 600000 ms wait
		// then fits, while 300000 failed under the default timeout in eachBadValueHasItsMessage.
		choose(2);
		assertEquals(15, prefs.getInt("intervalInMinutes", 0));
		save("120", "600000", "8000", "2000");
		assertEquals(600000, prefs.getInt("adv_wait", 0));
	}

	@Test
	public void menuActions() {
		menu(adv, R.id.action_wr_log);
		// The log-writing item stores false under adv_wr_log.
		assertFalse(prefs.getBoolean("adv_wr_log", true));

		menu(adv, R.id.action_bat_opt);
		// The first press asks to ignore battery optimisation for this package. Once the shadow
		// PowerManager reports the package as already ignored, the same item opens the general
		// optimisation settings list.
		Intent battery = started(adv);
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals("package:app.talvevio", battery.getDataString());
		shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("app.talvevio", true);
		menu(adv, R.id.action_bat_opt);
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started(adv).getAction());

		menu(adv, R.id.action_log);
		Intent log = started(adv);
		// The log is handed out as a content URI for kc_log.txt, typed as text.
		assertEquals("content", log.getData().getScheme());
		assertTrue(log.getData().getPath().endsWith("/kc_log.txt"));
		assertEquals("text/*", log.getType());

		menu(adv, R.id.action_billing);
		// The billing screen is started with FROM_ADVANCED_ACTIVITY set to true.
		assertTrue(started(adv).getBooleanExtra(AdvancedActivity.FROM_ADVANCED_ACTIVITY, false));
	}
}
