package app.talvevio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static app.talvevio.TestSupport.call;
import static app.talvevio.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;
import app.talvevio.tools.security.XORencryption;
import backend.BackendServer;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network layer against the backend stand-in, reached through stubs/hosts and the trust store. */
@RunWith(RobolectricTestRunner.class)
public class KCHttpClientTest {

	private Context ctx;
	private String appId;

	@Before
	public void setUp() {
		BackendServer.ensureStarted();
		ctx = RuntimeEnvironment.getApplication();
		appId = AppID.getAppID(ctx);
	}

	@Test
	public void encodedParamsRegisterAndLoginOverHttp() throws Exception {
		String mail = "ann" + System.nanoTime() + "@mail.example";
		JSONObject reg = call(h -> KCHttpClient.get(ctx, "/register2",
				ParamsJuggler.juggleRegParams(appId, "Ann", mail, "secret1", "true"), h));
		assertEquals(reg.toString(), 1, reg.getInt("status"));
		assertEquals("0:null:null", reg.getString("premium"));

		assertEquals(7, call(h -> KCHttpClient.get(ctx, "/login/", ParamsJuggler.juggleLoginParams(mail, "wrong"), h)).getInt("status"));
		JSONObject login = call(h -> KCHttpClient.get(ctx, "/login/", ParamsJuggler.juggleLoginParams(mail, "secret1"), h));
		assertEquals(1, login.getInt("status"));
		assertEquals(reg.getString("token"), login.getString("token"));

		JSONObject check = call(h -> KCHttpClient.get(ctx, "check", ParamsJuggler.juggleGetSrvrParams(appId), h));
		assertEquals(3, check.getInt("status"));
		assertEquals(reg.getInt("sid"), check.getInt("sid"));
	}

	@Test
	public void serverLookupOverHttpsAndEncodedBody() throws Exception {
		JSONObject lookup = call(h -> KCHttpClient.firstGet(ParamsJuggler.juggleGetSrvrParams(appId), h));
		assertEquals(0, lookup.getInt("status"));
		assertEquals("http://s4.server.example/", lookup.getString("server"));

		String mail = "bob" + System.nanoTime() + "@mail.example";
		JSONObject reg = call(h -> KCHttpClient.get(ctx, "/register2",
				ParamsJuggler.juggleRegParams(appId, "Bob", mail, "secret2", "true"), h));
		assertEquals(1, call(h -> KCHttpClient.firstGet(ParamsJuggler.juggleGetSrvrParams(appId), h)).getInt("status"));

		JSONObject loc = new JSONObject().put("id", appId).put("oid", reg.getInt("oid")).put("sid", reg.getInt("sid"))
				.put("lat", 59.5).put("lon", 24.8).put("acc", 12.0).put("time", 1000L);
		StringEntity body = new StringEntity(XORencryption.encryptPurReqParam(loc.toString()));
		assertEquals(1, call(h -> KCHttpClient.post(ctx, "/location", body, h)).getInt("count"));
		assertEquals(59.5, BackendServer.latestLocation(appId).get("lat"));
	}

	@Test
	public void newerServerVersionShowsUpdateNotification() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		BackendServer.setVersion(175);
		try {
			SharedPrefsHelper.dailyNewVersionCheck(ctx);
			waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		} finally {
			BackendServer.setVersion(174);
		}
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
