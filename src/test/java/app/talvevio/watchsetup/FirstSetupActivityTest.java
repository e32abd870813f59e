package app.talvevio.watchsetup;

import static app.talvevio.TestSupport.call;
import static app.talvevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.TestSupport;
import app.talvevio.net.KCHttpClient;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.XORencryption;
import backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Setting up a watch the backend registered: main number, SOS and contact numbers, finish. */
@RunWith(RobolectricTestRunner.class)
public class FirstSetupActivityTest {

	private Context ctx;
	private JSONObject account;
	private String key;
	private FirstSetupActivity a;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		account = TestSupport.signIn(ctx, true);
		// registered as the add-watch screen registers it
		StringEntity watch = new StringEntity(XORencryption.encryptPurReqParam(new JSONObject()
				.put("email", account.getString("email")).put("sid", account.getInt("sid"))
				.put("oid", account.getInt("oid")).put("imei", AppID.getAppID(ctx)).put("phone", "+15551234567")
				.put("name", "Mia").toString()));
		key = call(h -> KCHttpClient.postAddWatchData(ctx, "https://go.tracker-service.example/user/adddevice2",
				watch, h)).getString("apikey");
	}

	private ActivityController<FirstSetupActivity> open(String watchKey) {
		Intent intent = new Intent(ctx, FirstSetupActivity.class).putExtra("sid", "77").putExtra("oid",
				account.optString("oid")).putExtra("watchKey", watchKey).putExtra("watchName", "Mia");
		ActivityController<FirstSetupActivity> controller = Robolectric.buildActivity(FirstSetupActivity.class, intent).setup();
		a = controller.get();
		return controller;
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the FAB and lets the app handle the backend's answer. */
	private void fabUntil(BooleanSupplier done) {
		a.findViewById(R.id.actionFab).performClick();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return done.getAsBoolean();
		});
	}

	private JSONObject command(String type) throws Exception {
		JSONObject cmd = new JSONObject(BackendServer.watchCommand(key));
		assertEquals(type, cmd.getString("type"));
		return cmd.getJSONObject("params");
	}

	private String shown() {
		return a.getVisibleFragment().getTag();
	}

	@Test
	public void mainNumberIsSentThenTheMapOpensAtTheWatch() throws Exception {
		open(key);
		type(R.id.editTextPhone0, "12");
		a.findViewById(R.id.actionFab).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorPhone0).getVisibility());
		assertNull(BackendServer.watchCommand(key));

		type(R.id.editTextPhone0, "5551234567");
		fabUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(command("main_number").getString("phone").matches("\\+\\d+5551234567"));
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("openWatchSets", false));
		assertEquals("77", map.getStringExtra("sid"));
		assertTrue(a.isFinishing());
	}

	/** Turned while the main number is sent: one first step comes back, and the late answer crashes nothing. */
	@Test
	public void turnedDuringTheMainNumberKeepsOneStep() throws Exception {
		ActivityController<FirstSetupActivity> turned = open(key);
		type(R.id.editTextPhone0, "5551234567");
		a.findViewById(R.id.actionFab).performClick();
		turned.recreate();
		a = turned.get();
		waitFor(() -> BackendServer.watchCommand(key) != null);
		// the answer on its way, then the second the step waits after it
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		assertEquals(1, a.getSupportFragmentManager().getFragments().size());
		assertEquals("SET_MAIN", shown());
		assertFalse(a.isFinishing());
	}

	@Test
	public void sosAndContactNumbersAreSentThenTheFinishLeadsToTheMap() throws Exception {
		open(key);
		a.showSosPhoneFragment();
		shadowOf(Looper.getMainLooper()).idle();
		type(R.id.editTextPhone0, "5551234567");
		a.findViewById(R.id.addRemoveNumber).performClick();
		type(R.id.editTextPhone1, "5557654321");
		fabUntil(() -> "SET_PHONE".equals(shown()));
		assertEquals(2, command("sos_numbers").getJSONArray("phones").length());

		type(R.id.editTextPhone0, "5550000000");
		fabUntil(() -> "SET_FINISH".equals(shown()));
		assertEquals(1, command("contact_numbers").getJSONArray("phones").length());
		a.findViewById(R.id.toMapButton).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
		assertFalse(map.getBooleanExtra("rfrsh", true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void unknownWatchIsReported() {
		open("unknown");
		type(R.id.editTextPhone0, "5551234567");
		fabUntil(() -> a.findViewById(R.id.snackbar_text) != null);
		assertTrue(((TextView) a.findViewById(R.id.snackbar_text)).getText().toString().contains("404"));
		assertFalse(a.isFinishing());
	}
}
