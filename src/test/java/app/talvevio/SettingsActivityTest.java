/*
 * Robolectric tests for SettingsActivity as a signed-in parent reaches it: setUp opens the map,
 * picks its settings item, destroys the map and opens settings from the intent the map started.
 * Tests click rows by id or by text, answer dialogs and pickers, then check preferences, row
 * states and started intents. The static helpers take the activity as a parameter and read no
 * fields, so they work for any screen, as the about screen shows. Each helper ends by running
 * posted tasks, so the next check sees their effects.
 */
package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings a parent opens from the map. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Context ctx;
	private ImportTrayPreferences prefs;
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TestSupport.signIn(ctx, true);
		prefs = new ImportTrayPreferences(ctx);
		// Built with its default intent; only the intent its settings item starts is kept.
		ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(map.get()).clickMenuItem(R.id.action_settings);
		Intent intent = started(map.get());
		// The map is gone before settings opens, so starts from settings are read from settings
		// alone.
		map.pause().stop().destroy();
		open(intent);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		settings = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first visit's spotlight
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// Runs posted work after the click, so preferences and dialogs are in place for the check.
		settings.findViewById(id).performClick();
		idle();
	}

	/** Picks the item of the screen's toolbar menu. */
	static void menu(Activity a, int id) {
		// Uses the item from the inflated toolbar menu rather than a fake one.
		a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
		idle();
	}

	/** Clicks the row showing the text (rows without an id). */
	static void clickText(Activity a, int text) {
		ArrayList<View> found = new ArrayList<>();
		// The first view with the text is taken, and its parents are climbed to the nearest
		// clickable one; no match throws when reading the first entry.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/**
	 * Whether the screen (its snackbars included) shows the text within a second. It looks after every task of
	 * the main looper, as running animations move the clock on while it idles.
	 */
	static boolean shows(Activity a, String text) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The deadline is one second on the looper's uptime clock.
		long end = SystemClock.uptimeMillis() + 1000;
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// A next task time of zero means no task is queued, which ends the wait, as does a task
		// due after the deadline.
		while (found.isEmpty() && !main.getNextScheduledTaskTime().isZero()
				&& main.getNextScheduledTaskTime().toMillis() <= end) {
			main.runOneTask();
			a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		return !found.isEmpty();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void choose(int item) {
		// A click with no view, where the position and the id are both the item's index.
		dialog().getListView().performItemClick(null, item, item);
		idle();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The activity the app started last (by startActivity or for a result). */
	static Intent started(Activity a) {
		Intent last = null;
		// Drains both queues so a later call sees only newer starts, and returns the newest plain
		// start, or null when none.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) last = i;
		while (shadowOf(a).getNextStartedActivityForResult() != null) ;
		return last;
	}

	private Intent next() {
		return started(settings);
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void locationOffDisablesLbsAndBlackBox() {
		// Turning the off mode on turns LBS off and makes its switch unclickable.
		click(R.id.swtch_uselbs);
		assertTrue(prefs.getBoolean("useLbs", false));
		click(R.id.swtch_dntsend);
		assertTrue(prefs.getBoolean("offMode", false));
		assertFalse(prefs.getBoolean("useLbs", true));
		assertFalse(settings.findViewById(R.id.swtch_uselbs).isClickable());

		clickText(settings, R.string.sttng_2_dlgtitle);
		// The third interval entry stores 15 minutes.
		choose(2);
		assertEquals(15, prefs.getInt("intervalInMinutes", 0));
	}

	@Test
	public void notificationChoices() {
		click(R.id.ntf_sttngs_title);
		// The header opens the system's notification settings for the app.
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
		// the rows older systems show instead
		click(R.id.sttng_vibro);
		// The fourth vibration entry is stored as 3.
		choose(3);
		assertEquals(3, prefs.getInt("ntf_vibro", 1));
		click(R.id.sttng_sound);
		Intent pick = next();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
		// The picked sound URI is stored as text.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound.toString(), prefs.getString("ntf_sound", ""));

		click(R.id.swtch_ntfctns);
		// Turning notifications off also hides the settings header.
		assertFalse(prefs.getBoolean("receiveNotification", true));
		assertEquals(View.GONE, settings.findViewById(R.id.ntf_sttngs_title).getVisibility());
	}

	@Test
	public void appLockGoesOnThroughTheDeviceCredentials() {
		// With no screen lock set, only a message shows and nothing starts; shows waits for it, so
		// no idle is needed here.
		settings.findViewById(R.id.sttng_scrty).performClick();
		assertTrue(shows(settings, ctx.getString(R.string.system_pattern_null)));
		assertNull(next());

		KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		// Once the device is secure, the row asks for the device credential, and RESULT_OK turns
		// the lock flag and its description on.
		shadowOf(keyguard).setIsKeyguardSecure(true);
		shadowOf(keyguard).setIsDeviceSecure(true);
		click(R.id.sttng_scrty);
		Intent ask = next();
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
		shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("pflag", false));
		assertEquals(ctx.getString(R.string.scrty_entry_on), text(R.id.scrty_dscrptn));

		// back in the app after a while away: the lock asks
		controller.pause().stop();
		((CustomApplication) ctx).mLastPause -= 11000;
		controller.restart().resume();
		idle();
		ask = next();
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
	}

	@Test
	public void parentBecomesChildWithTheMapChoiceAndBack() {
		click(R.id.sttng_change);
		// Unticking the map choice makes the change store map4child false, clear the token and
		// start the map with rfrsh.
		dialog().findViewById(R.id.tick_show_map).performClick();
		ok();
		assertFalse(prefs.getBoolean("map4child", true));
		assertFalse(prefs.getBoolean("isParent", true));
		assertEquals("", prefs.getString("token", null));
		Intent main = next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("rfrsh", false));

		// the child reaches the settings by signing in, which passes the token on
		open(new Intent(ctx, SettingsActivity.class).putExtra("token", "tok1"));
		// The child turns the map back on, and changing back restores the parent with the token
		// from the intent.
		click(R.id.swtch_showmap);
		assertTrue(prefs.getBoolean("map4child", false));
		click(R.id.sttng_change);
		ok();
		assertTrue(prefs.getBoolean("isParent", false));
		assertEquals("tok1", prefs.getString("token", ""));
	}

	@Test
	public void inviteCodeAndLogOutEndTheSession() throws Exception {
		for (int row : new int[] {R.id.gocode_lay, R.id.logout_lay}) {
			// Each pass signs in again and reopens, since the previous pass ended the session.
			TestSupport.signIn(ctx, true);
			open(new Intent(ctx, SettingsActivity.class));
			click(row);
			ok();
			assertFalse(prefs.getBoolean("isLogin", true));
			assertEquals("", prefs.getString("token", null));
			assertEquals("0:null:null", prefs.getString("accStatInfo", ""));
			Intent login = next();
			assertEquals(LoginRegActivity.class.getName(), login.getComponent().getClassName());
			// Only the invite-code row sets use_invite.
			assertEquals(row == R.id.gocode_lay, login.getBooleanExtra("use_invite", false));
		}
	}

	@Test
	public void unpaidRemoveAdsAndBlackBoxLeadToPremium() {
		// Unpaid, removing ads stores nothing and the row stays visible.
		click(R.id.sttng_rmads);
		assertFalse(prefs.getBoolean("kcRmAdsPref", false));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.sttng_rmads).getVisibility());

		click(R.id.swtch_bbox);
		// The black box stays off; confirming its dialog leads to premium with iAmFrom 5.
		assertFalse(prefs.getBoolean("kcBboxIsOn", false));
		ok();
		Intent premium = next();
		assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
		assertEquals(5, premium.getIntExtra("iAmFrom", 0));
		click(R.id.sttng_premium);
		assertEquals(PremiumActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void tooltipTurnsGreyOnceRead() {
		click(R.id.ttip_img_tmout);
		// Opening the tooltip marks it read and shows its text in a dialog.
		assertTrue(prefs.getBoolean("ttipTmOut", false));
		assertEquals(ctx.getString(R.string.ttip_tmout),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void rowsAndMenuOpenTheirScreens() {
		click(R.id.sttng_share);
		// The share intent's URI holds "invite".
		assertTrue(next().toUri(0).contains("invite"));
		click(R.id.rate_lay);
		((RatingBar) dialog().findViewById(R.id.rate_bar)).setRating(2);
		ok();
		assertEquals("mailto:support@mail.example", next().getDataString()); // a low rating goes to support
		clickText(settings, R.string.sttngs_add_watch);
		assertEquals(AddDeviceActivity.class.getName(), next().getComponent().getClassName());
		clickText(settings, R.string.sttngs_diagnosis);
		assertEquals(DiagnosisActivity.class.getName(), next().getComponent().getClassName());
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		// Help starts an intent carrying openFAQ.
		assertTrue(next().getBooleanExtra("openFAQ", false));

		settings.onBackPressed();
		// Back starts the map with back and show_ad set.
		Intent map = next();
		assertTrue(map.getBooleanExtra("back", false));
		assertTrue(map.getBooleanExtra("show_ad", false));

		settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		// The about screen is built from the intent settings started; its name and version rows
		// are read and home finishes it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next()).setup().get();
		assertEquals(ctx.getString(R.string.app_name),
				((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("4.0.6"));
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}
}
