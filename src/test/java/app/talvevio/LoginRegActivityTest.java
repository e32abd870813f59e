/*
 * Robolectric tests of LoginRegActivity against the local BackendServer, from the launcher on.
 * They cover routing by stored account and action, the first start of a device the backend already
 * knows, the phone-permission screens, the failed server lookup, the privacy sheet, sign-up,
 * refused sign-up, joining by invite code, sign-in, a child signing in to reach settings, and the
 * per-field input checks. Accounts are made on the backend through KCHttpClient with unique mail
 * addresses built from System.nanoTime(), so tests do not collide. Views are clicked through a
 * checked click that fails when a view is hidden, disabled or has no listener. Results are read
 * from ImportTrayPreferences and from the intent the activity starts before it finishes.
 */
package app.talvevio;

import static app.talvevio.TestSupport.call;
import static app.talvevio.TestSupport.find;
import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;
import backend.BackendServer;

import com.loopj.android.http.RequestParams;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** Start, first start, sign-up, joining by invite and sign-in, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegActivityTest {

	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

	private Application app;
	private ImportTrayPreferences prefs;
	private Activity activity;

	@Before
	public void setUp() {
		// The backend must run before any activity starts its server lookup.
		BackendServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		prefs = new ImportTrayPreferences(app);
		// Granted by default, so a launch goes straight to the lookup;
		// phonePermissionScreensLeadToTheLookup denies it itself.
		shadowOf(app).grantPermissions(PHONE);
	}

	private Activity start(Intent intent) {
		activity = Robolectric.buildActivity(LoginRegActivity.class, intent).setup().get();
		return activity;
	}

	private Activity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Launches and waits for the method chooser after the server lookup */
	private void launchToChooser() {
		launch();
		// The method chooser appears only after the server lookup answers, so the test polls for
		// it.
		waitFor(() -> activity.findViewById(R.id.reg_type_selector).isShown());
	}

	private static void click(View view) {
		// The checked click fails on a hidden or disabled view. It returns true only when a click
		// listener ran, which the assertion requires.
		assertTrue(shadowOf(view).checkedPerformClick());
	}

	private void tap(int id) {
		click(activity.findViewById(id));
	}

	private void type(int field, String text) {
		((TextInputLayout) activity.findViewById(field)).getEditText().setText(text);
	}

	private CharSequence error(int field) {
		return ((TextInputLayout) activity.findViewById(field)).getError();
	}

	private boolean shows(int stringId) {
		return find(activity.getWindow().getDecorView(), app.getString(stringId), false) != null;
	}

	private void tapText(int stringId) {
		click(find(activity.getWindow().getDecorView(), app.getString(stringId), true));
	}

	/** Taps the register button and waits for the screen the app goes to */
	private Intent submit() {
		tap(R.id.registerButton);
		// The activity finishes itself after a successful submit, so the test waits for that
		// before reading the intent it started.
		waitFor(activity::isFinishing);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A parent account on the backend, made from the device with this app id: {token, oid} */
	private static JSONObject parentAccount(Context ctx, String deviceId, String mail) {
		return call(h -> KCHttpClient.get(ctx, "/register2",
				ParamsJuggler.juggleRegParams(deviceId, "Ann", mail, "secret1", "true"), h));
	}

	/** A parent account on the backend, made from another device: {token, oid} */
	private static JSONObject parentAccount(Context ctx, String mail) {
		// A fresh device id for each call keeps these accounts apart from the one tied to this
		// device's app id.
		return parentAccount(ctx, "other" + System.nanoTime(), mail);
	}

	@Test
	public void startRoutesByAccountAndAction() throws Exception {
		// Without an account the SOS action finishes at once and starts nothing; a launcher start
		// then shows the chooser.
		assertTrue(start(new Intent("start_sos")).isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		launchToChooser();
		assertFalse(activity.findViewById(R.id.ScrollView01).isShown());

		// isParent set to false is enough to route the launcher to MainActivity.
		prefs.put("isParent", false);
		assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		TestSupport.signIn(app, true);
		assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
		// Once signed in, the SOS action opens SosActivity marked as a widget click.
		Intent sos = shadowOf(start(new Intent("start_sos"))).getNextStartedActivity();
		assertEquals(SosActivity.class.getName(), sos.getComponent().getClassName());
		assertTrue(sos.getBooleanExtra("widgetClick", false));
	}

	@Test
	public void firstStartStoresServerRegistersFcmAndSendsLocations() throws Exception {
		// the very first start (no oid/sid yet) of a device the backend knows, as after a reinstall
		String appId = AppID.getAppID(app);
		// The account is made with this device's own app id, so the lookup treats the device as
		// known and isNewUser stays false.
		parentAccount(app, appId, "ann" + System.nanoTime() + "@mail.example");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(58.38);
		here.setLongitude(26.72);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Without telephony the stored latitude comes from the IP lookup, while the GPS fix of
		// 58.38 is what reaches the backend.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		JobScheduler jobs = TestSupport.jobScheduler(app);

		launchToChooser();
		assertEquals("http://s4.server.example/", prefs.getString("srvr", ""));
		assertFalse(((LoginRegActivity) activity).isNewUser);
		// The first pending job is the FCM registration service.
		assertEquals(FcmRegistrationService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
		waitFor(() -> prefs.getLong("updatetime", 0) > 0 && prefs.getString("latitude", null) != null);
		// The tolerance 1e-9 allows for the double sent through the backend.
		assertEquals(58.38, (Double) BackendServer.latestLocation(appId).get("lat"), 1e-9);
		assertTrue(prefs.getLong("updatetime", 0) > 0);
		assertEquals("59.4370", prefs.getString("latitude", null)); // by IP, without telephony
	}

	@Test
	public void phonePermissionScreensLeadToTheLookup() {
		// Denied again in each of three states: rationale screen, denied screen, and never-ask
		// screen with a settings button.
		shadowOf(app).denyPermissions(PHONE);
		launch();
		assertTrue(shows(R.string.welcome) && shows(R.string.rationale_phone));
		tapText(R.string.button_allow);
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(PHONE, asked.requestedPermissions[0]);

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(shows(R.string.ooops) && shows(R.string.denied_phone));
		tapText(R.string.button_allow);

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(shows(R.string.neverask_phone));
		tapText(R.string.title_activity_settings);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

		shadowOf(app).grantPermissions(PHONE);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		waitFor(() -> activity.findViewById(R.id.reg_type_selector).isShown());
		// Returning from settings with the permission granted runs the lookup; this device is
		// unknown to the backend, so isNewUser is true.
		assertTrue(((LoginRegActivity) activity).isNewUser);
	}

	@Test
	public void failedLookupShowsErrorPageWhoseButtonRetries() {
		// Only the next /getserver call fails, so the retry button's second lookup succeeds and
		// stores the server.
		BackendServer.failNext("/getserver");
		launch();
		waitFor(() -> shows(R.string.try_again));
		assertTrue(shows(R.string.check_internet));
		tapText(R.string.try_again);
		waitFor(() -> activity.findViewById(R.id.reg_type_selector).isShown());
		assertEquals("http://s4.server.example/", prefs.getString("srvr", ""));
	}

	@Test
	public void privacySheetOnFirstStartUntilAccepted() {
		launch();
		// One second lets the privacy sheet appear; accepting it stores the consent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.policy_accept));
		assertTrue(SharedPrefsHelper.getPolicyConsentPref(app));

		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second launch shows no new sheet, so the total count of shown dialogs stays at 1.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void registerStoresAccountAndOpensMap() {
		launchToChooser();
		tap(R.id.bttn_create_new);
		String mail = "ann" + System.nanoTime() + "@mail.example";
		type(R.id.nameText, "Ann");
		type(R.id.mailText, mail);
		type(R.id.passText, "secret1");
		Intent main = submit();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("rfrsh", false) && main.getBooleanExtra("quick_location", false));
		assertEquals(mail, prefs.getString("email", ""));
		// The stored token has 32 characters and accStatInfo holds 0:null:null after sign-up.
		assertEquals(32, prefs.getString("token", "").length());
		assertTrue(prefs.getInt("oid", -1) > 0 && prefs.getInt("sid", -1) > 0);
		assertTrue(prefs.getBoolean("isParent", false) && prefs.getBoolean("isLogin", false));
		assertEquals("0:null:null", prefs.getString("accStatInfo", null));
	}

	@Test
	public void refusedRegistrationShowsErrorPageWithBack() {
		String taken = "ann" + System.nanoTime() + "@mail.example";
		parentAccount(app, taken);
		launchToChooser();
		tap(R.id.bttn_create_new);
		// the backend refuses a one-letter domain ending (4) and a taken e-mail (5)
		for (String[] c : new String[][] {{"ann@mail.x", "BAD E-MAIL FORMAT"}, {taken, "UNKNOWN REG ERROR"}}) {
			type(R.id.nameText, "Ann");
			type(R.id.mailText, c[0]);
			type(R.id.passText, "secret1");
			tap(R.id.registerButton);
			// Each refusal shows its own error page, and the back button returns to the form with
			// the register button visible.
			waitFor(() -> find(activity.getWindow().getDecorView(), c[1], false) != null);
			tapText(R.string.back);
			assertTrue(activity.findViewById(R.id.registerButton).isShown());
		}
		// Neither refused attempt marks the app as logged in.
		assertFalse(prefs.getBoolean("isLogin", false));
	}

	@Test
	public void joinWithInviteCodeTypedWithDash() throws Exception {
		JSONObject parent = parentAccount(app, "ann" + System.nanoTime() + "@mail.example");
		RequestParams params = new RequestParams();
		params.put("token", parent.getString("token"));
		params.put("isparent", "0");
		String code = call(h -> KCHttpClient.get(app, "/invite", params, h)).getString("code");

		launchToChooser();
		tap(R.id.bttn_use_code);
		type(R.id.nameText, "Kid");
		EditText codeText = ((TextInputLayout) activity.findViewById(R.id.codeText)).getEditText();
		// Typed one lower-case character at a time; the field upper-cases them and inserts a dash
		// after the third, so a code ABCDEF reads ABC-DEF.
		for (char c : code.toLowerCase().toCharArray()) {
			codeText.append(String.valueOf(c));
		}
		assertEquals(code.substring(0, 3) + "-" + code.substring(3), codeText.getText().toString());
		assertEquals(MainActivity.class.getName(), submit().getComponent().getClassName());
		assertFalse(prefs.getBoolean("isParent", true));
		// The child joins the parent's account, so its stored oid equals the parent's.
		assertEquals(parent.getInt("oid"), prefs.getInt("oid", -1));

		// the code is spent: using it again (from the settings) is a wrong code
		start(new Intent().putExtra(LoginRegActivity.USE_INVITE_EXTRA, true));
		type(R.id.nameText, "Kid");
		type(R.id.codeText, code.substring(0, 3) + "-" + code.substring(3));
		tap(R.id.registerButton);
		waitFor(() -> shows(R.string.wrong_code));
		// The wrong-code message shows while the code field stays on screen.
		assertTrue(activity.findViewById(R.id.codeText).isShown());
	}

	@Test
	public void signInStoresAccountAndOpensMap() throws Exception {
		String mail = "ann" + System.nanoTime() + "@mail.example";
		JSONObject account = parentAccount(app, mail);
		launchToChooser();
		tap(R.id.bttn_use_old);
		// In sign-in mode the register button reads Continue.
		assertEquals("Continue", ((TextView) activity.findViewById(R.id.registerButton)).getText().toString());
		type(R.id.mailText, mail);
		type(R.id.passText, "wrong1");
		tap(R.id.registerButton);
		// A wrong password keeps the form open with the wrong password or login message.
		waitFor(() -> shows(R.string.wrongPasswordOrLogin));

		type(R.id.passText, "secret1");
		Intent main = submit();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("rfrsh", false) && main.getBooleanExtra("quick_location", false));
		assertEquals(account.getString("token"), prefs.getString("token", ""));
		waitFor(() -> prefs.getInt("oid", -1) > 0); // from /check
		assertEquals(account.getInt("oid"), prefs.getInt("oid", -1));
	}

	@Test
	public void childAskingForSettingsSignsInToSettings() throws Exception {
		String token = TestSupport.signIn(app, false).getString("token");
		start(new Intent().putExtra(LoginRegActivity.CHILD_WANT_SETTINGS_EXTRA, true));
		// Only the password is typed; the mail field is already filled from the stored email.
		assertEquals(prefs.getString("email", ""), ((TextInputLayout) activity.findViewById(R.id.mailText)).getEditText().getText().toString());
		type(R.id.passText, "secret1");
		Intent settings = submit();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen receives the signed-in token as an extra.
		assertEquals(token, settings.getStringExtra("token"));
	}

	@Test
	public void eachFieldCheckShowsItsMessageOnItsField() {
		launchToChooser();
		// Each row gives the page button, the field under test, its input and the expected error
		// text. All other fields get the valid values below, so only the field under test may show
		// an error.
		Object[][] cases = {
				{R.id.bttn_create_new, R.id.mailText, "", R.string.empty_field},
				{R.id.bttn_create_new, R.id.mailText, "a b@mail.example", R.string.has_spaces},
				{R.id.bttn_create_new, R.id.mailText, "a@b", R.string.too_short},
				{R.id.bttn_create_new, R.id.mailText, "ann.mail.example", R.string.register_emailfields_notvalid},
				{R.id.bttn_create_new, R.id.mailText, "ann@gmial.com", R.string.register_emailfields_typo},
				{R.id.bttn_create_new, R.id.nameText, "", R.string.empty_field},
				{R.id.bttn_create_new, R.id.nameText, "A nn", R.string.has_spaces},
				{R.id.bttn_create_new, R.id.nameText, "A", R.string.too_short},
				{R.id.bttn_create_new, R.id.passText, "", R.string.empty_field},
				{R.id.bttn_create_new, R.id.passText, "sec ret", R.string.has_spaces},
				{R.id.bttn_create_new, R.id.passText, "abc", R.string.shortPassError},
				{R.id.bttn_use_code, R.id.codeText, "", R.string.empty_field},
				{R.id.bttn_use_code, R.id.codeText, "AB C", R.string.has_spaces},
				{R.id.bttn_use_code, R.id.codeText, "ABC", R.string.code6_err_mssg}};
		int[] fields = {R.id.nameText, R.id.mailText, R.id.passText, R.id.codeText};
		String[] valid = {"Ann", "ann@mail.example", "secret1", "ABC-DEF"};
		Object page = null;
		for (Object[] c : cases) {
			// The page is switched only when a row names another page; the back button leaves the
			// previous page first.
			if (!c[0].equals(page)) {
				if (page != null) tap(R.id.back_button);
				tap((Integer) (page = c[0]));
			}
			for (int i = 0; i < fields.length; i++) {
				type(fields[i], fields[i] == (Integer) c[1] ? (String) c[2] : valid[i]);
			}
			tap(R.id.registerButton);
			for (int field : fields) {
				// The input is used as the assertion message, so a failure names its row.
				assertEquals(c[2].toString(), field == (Integer) c[1] ? app.getString((Integer) c[3]) : null,
						error(field) == null ? null : error(field).toString());
			}
		}
		// 31 characters, 1 letter plus 30 digits, show the too-long error as soon as they are
		// typed and disable the register button.
		type(R.id.nameText, "A123456789012345678901234567890");
		assertEquals(app.getString(R.string.too_long), error(R.id.nameText).toString());
		assertFalse(activity.findViewById(R.id.registerButton).isEnabled());
	}
}
