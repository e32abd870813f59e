/*
 * Tests the add-device screen, where a parent adds another parent, a child or a watch. setUp signs
 * in a parent, declares telephony and registers a messaging activity for smsto SENDTO intents, so
 * the watch set-up message can be started. open() builds a fresh activity into a, and every helper
 * acts on that one. shown() reads the tag of the visible fragment, which names the current step.
 * click() performs a click and then runs posted main-looper work, so step changes are visible
 * right after. Tests walk the steps and check tags, titles, started intents and BackendServer
 * answers.
 */
package app.talvevio.add;

import static app.talvevio.TestSupport.call;
import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.TestSupport;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.security.ParamsJuggler;
import backend.BackendServer;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Adding a parent, a child or a watch, from the device picker on. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

	/**
	 * Captured once so tearDown can restore the default after a test switches the locale, keeping
	 * later tests in the same JVM unaffected.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	private Context ctx;
	private AddDeviceActivity a;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TestSupport.signIn(ctx, true);
		// Telephony is on by default here; noWatchWithoutTelephony turns it off before opening.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// the messaging app
		ComponentName sms = new ComponentName("sms.example", "sms.example.Compose");
		// The DEFAULT category and smsto scheme make an ACTION_SENDTO smsto: intent resolve to
		// this activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("smsto");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(sms);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(sms, filter);
	}

	@After
	public void tearDown() {
		Locale.setDefault(LOCALE);
	}

	private AddDeviceActivity open() {
		// Also stores the activity in a, so opening again replaces the screen every helper reads.
		return a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
	}

	private String shown() {
		return a.getVisibleFragment().getTag();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String snack() {
		TextView text = a.findViewById(R.id.snackbar_text);
		// Empty when no snackbar is shown, so contains and startsWith checks on it never hit null.
		return text == null ? "" : text.getText().toString();
	}

	/** From the preparation through the name and phone form, with the confirmation checked. */
	private void toCheckNumber() {
		// The first FAB click reaches the name and phone form; the second, after filling it,
		// reaches the form with the confirmation box.
		click(R.id.actionFab);
		((EditText) a.findViewById(R.id.txtWatchName)).setText("Mia");
		((EditText) a.findViewById(R.id.txtWatchPhone)).setText("5551234567");
		click(R.id.actionFab);
		((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
	}

	@Test
	public void childInvitationCodeFromTheBackendIsSharedAndJoinsAsChild() throws Exception {
		open();
		click(R.id.addChild);
		assertEquals(ctx.getString(R.string.child_invitation), a.getSupportActionBar().getTitle().toString());
		click(R.id.actionFab);
		TextView code = a.findViewById(R.id.inviteCodeText);
		// The code arrives from the backend and shows as three word characters, a dash and three
		// more, e.g. "a1b-2cd".
		waitFor(() -> code.getText().toString().matches("\\w{3}-\\w{3}"));
		click(R.id.shareCodeButton);
		// The share goes through a chooser; the real share intent is inside it as EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText()));

		String plain = code.getText().toString().replace("-", "");
		// Registering another device with the code, dash removed, answers isparent "0", so the
		// code joins as a child.
		assertEquals("0", call(h -> KCHttpClient.get(ctx, "/register2",
				ParamsJuggler.juggleRegByInviteParams("kid-device", "Kid", plain), h)).getString("isparent"));
	}

	@Test
	public void noWatchWithoutTelephony() {
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// Without the telephony feature the watch option is hidden entirely (GONE), not just
		// disabled.
		assertEquals(View.GONE, open().findViewById(R.id.addWatch).getVisibility());
	}

	@Test
	public void watchIsRegisteredSetUpByMessageAndCountedNotAddedAfterTheWait() {
		Locale.setDefault(new Locale("ru"));
		open();
		click(R.id.addWatch);
		assertEquals("HAVE_BUY_WATCH", shown());
		click(R.id.iHaveWatch);
		assertEquals("PREPARE_WATCH", shown());
		toCheckNumber();
		((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(false);
		// With the confirmation unchecked the FAB does nothing visible: no dialog has been shown
		// at all.
		click(R.id.actionFab);
		assertNull(ShadowDialog.getLatestDialog());

		click(R.id.change_watch_pass);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogEditText)).setText("654321");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
		click(R.id.actionFab);
		// The SMS is started only after the registration answer arrives over the network, hence
		// the wait.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertTrue(sms.intent.getDataString().endsWith("5551234567"));
		// the port comes from the backend's registration answer
		assertEquals("pw,654321,ip,203.0.113.41,7700#", sms.intent.getStringExtra("sms_body"));
		// Reporting RESULT_OK for the SMS request moves the flow to the wait timer step.
		shadowOf(a).receiveResult(sms.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("WAIT_TIMER_TAG", shown());

		// A newly opened activity also lands on the wait timer, so the waiting state outlives the
		// activity that started it.
		open();
		assertEquals("WAIT_TIMER_TAG", shown());
		// After 5 minutes of looper time without the watch showing up, the step changes to
		// WATCH_NOT_ADDED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals("WATCH_NOT_ADDED", shown());
		click(R.id.askSupportText);
		// The support link opens an activity with openSupportChat set and finishes this screen.
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("openSupportChat", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void nameAndPhoneChecks() {
		open();
		click(R.id.addWatch);
		click(R.id.actionFab);
		EditText name = a.findViewById(R.id.txtWatchName);
		// A 31-character name already shows the name error while typing, before any click.
		name.setText("abcdefghijklmnopqrstuvwxyz12345");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorName).getVisibility());
		name.setText(" ");
		((EditText) a.findViewById(R.id.txtWatchPhone)).setText("12");
		click(R.id.actionFab);
		// A 2-digit phone is refused with a snackbar and its own error view, and the name error
		// stays visible.
		assertEquals(ctx.getString(R.string.incorrect_phone_format), snack());
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorPhone).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorName).getVisibility());
		((EditText) a.findViewById(R.id.txtWatchPhone)).setText("5551234567");
		click(R.id.actionFab);
		// With a 10-digit phone the form moves on to the ADD_WATCH_TAG step.
		assertEquals("ADD_WATCH_TAG", shown());
	}

	@Test
	public void registrationRefusedOrFailed() {
		open();
		click(R.id.addWatch);
		toCheckNumber();
		// An email the backend does not know makes registration fail with the registration error
		// message.
		new ImportTrayPreferences(ctx).put("email", "nobody@mail.example");
		click(R.id.actionFab);
		waitFor(() -> snack().contains(ctx.getString(R.string.registration_error_message)));
		assertTrue(snack().contains(ctx.getString(R.string.registration_error_message)));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The next /user/adddevice2 call fails with 503; the snackbar shows the add-failed text
		// with that code, and no SMS is started.
		BackendServer.failNext("/user/adddevice2");
		click(R.id.actionFab);
		waitFor(() -> snack().contains("503"));
		assertTrue(snack().startsWith(ctx.getString(R.string.add_watch_failed)));
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	/** The watch ID step left before its scan hint is due: the hint neither shows nor crashes. */
	@Test
	public void watchIdStepLeftBeforeItsScanHint() {
		// The camera feature is declared so the scan-hint path of the step can run.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		open();
		WatchIdFragment step = new WatchIdFragment();
		a.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContentLay, step).commitNow();
		// commitNow adds and removes the step at once, before its delayed hint runs; the second
		// that follows lets that delay pass.
		a.getSupportFragmentManager().beginTransaction().remove(step).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(new ImportTrayPreferences(ctx).getBoolean("qrHelpShowed", false));
	}

	@Test
	public void backGoesStepByStepThenToTheMap() {
		open();
		click(R.id.addWatch);
		assertEquals(ctx.getString(R.string.watch_adding), a.getSupportActionBar().getTitle().toString());
		click(R.id.actionFab);
		a.onBackPressed();
		assertEquals("PREPARE_WATCH", shown());
		a.onBackPressed();
		// Back from the first watch step clears the title and returns to the device picker.
		assertEquals("", a.getSupportActionBar().getTitle().toString());
		assertEquals("SELECT_DEVICE_TAG", shown());
		a.onBackPressed();
		// Back from the picker opens the map with "back" set and finishes this screen.
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("back", false));
		assertTrue(a.isFinishing());
	}
}
