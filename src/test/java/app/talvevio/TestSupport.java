/*
 * Helpers shared by the tests, all run on the main looper. Network answers reach the app through
 * callbacks posted to that looper, so waitFor idles it and sleeps real time until a condition
 * holds. call builds on waitFor to turn one request into its JSON answer. signIn uses call to
 * register a fresh account through /register2 and then writes the prefs the sign-up screen writes.
 * find searches a view tree for shown text. jobScheduler clears static JobIntentService state that
 * would leak between tests.
 */
package app.talvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;
import backend.BackendServer;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.json.JSONObject;

/** Shared by the tests: waiting for network answers, finding shown text, and a signed-in account on the backend stand-in. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until done holds, for at most about 15 s. */
	public static void waitFor(BooleanSupplier done) {
		// 3000 rounds of idling plus a 5 ms sleep give roughly 15 s. On timeout it returns without
		// failing, so callers assert the condition again afterwards.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked so the test fails instead of silently waiting
				// on.
				throw new IllegalStateException(e);
			}
		}
	}

	/** The shown text view holding text (or, exact, just that text), or null */
	public static TextView find(View view, String text, boolean exact) {
		// isShown also requires every ancestor to be visible. The first match in depth-first order
		// wins, a parent before its children.
		if (view instanceof TextView && view.isShown()) {
			String shown = ((TextView) view).getText().toString();
			if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) view;
		}
		// Non-group views end the loop at once through the instanceof test in its condition.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The job scheduler that queued work goes to. JobIntentService keeps the scheduler of the first
	 * app it met in a static map, which outlives each test's app: it is emptied here.
	 */
	public static JobScheduler jobScheduler(Context ctx) throws ReflectiveOperationException {
		// Reads the private static map reflectively; a support library without that field makes
		// this throw NoSuchFieldException.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
		return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/** Makes the call and waits for its JSON answer ({"failed": code} on failure). */
	public static JSONObject call(Consumer<JsonHttpResponseHandler> request) {
		// A one-element array lets the anonymous handler store the answer where the waitFor lambda
		// can read it.
		JSONObject[] out = {null};
		request.accept(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject response) {
				out[0] = response;
			}

			@Override
			public void onFailure(int code, Header[] headers, Throwable t, JSONObject response) {
				// Both failure overloads store a failure object, so any failure also ends the wait
				// instead of running out the 15 s.
				out[0] = failed(code, t);
			}

			@Override
			public void onFailure(int code, Header[] headers, String response, Throwable t) {
				out[0] = failed(code, t);
			}
		});
		waitFor(() -> out[0] != null);
		// Still null if no answer came within waitFor's limit.
		return out[0];
	}

	private static JSONObject failed(int code, Throwable t) {
		try {
			// For example a 503 answer becomes {"failed":503,"error":"..."} with the throwable's
			// text; JSONObject.put's checked exception is wrapped.
			return new JSONObject().put("failed", code).put("error", String.valueOf(t));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers a new account for this device on the backend stand-in and stores what the sign-up
	 * screen stores, so the app starts signed in.
	 *
	 * @return the backend's registration answer (token, email, oid, sid, premium)
	 */
	public static JSONObject signIn(Context ctx, boolean isParent) throws Exception {
		BackendServer.ensureStarted();
		// nanoTime makes each address unique, so every call registers a new account rather than
		// reusing one.
		String mail = "user" + System.nanoTime() + "@mail.example";
		JSONObject reg = call(h -> KCHttpClient.get(ctx, "/register2",
				ParamsJuggler.juggleRegParams(AppID.getAppID(ctx), "Test", mail, "secret1", "true"), h));
		ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
		// The premium value from the registration answer is stored through SharedPrefsHelper, not
		// in the tray prefs below.
		SharedPrefsHelper.putAccInfoPref(ctx, reg.getString("premium"));
		prefs.put("token", reg.getString("token"));
		prefs.put("email", mail);
		prefs.put("isParent", isParent);
		prefs.put("oid", reg.getInt("oid"));
		prefs.put("sid", reg.getInt("sid"));
		// Besides the ids, these flags mark sign-up and first loading as done.
		prefs.put("isSidOidAdded", true);
		prefs.put("isLogin", true);
		prefs.put("firstTimeLoadingFlag", false);
		return reg;
	}
}
