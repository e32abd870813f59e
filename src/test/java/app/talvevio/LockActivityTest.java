/*
 * Robolectric tests of the app lock on an ordinary screen. With a secure keyguard and pflag on,
 * opening the screen starts the device-credential prompt for a result: cancelling finishes the
 * screen and confirming keeps it open. Without pflag nothing is asked.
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
import android.content.Intent;

import app.talvevio.prefs.ImportTrayPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app lock: with pflag on, opening a screen asks for the device credentials. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		// Both flags are set so the device counts as secured and the credential prompt can be
		// started.
		shadowOf(keyguard).setIsKeyguardSecure(true);
		shadowOf(keyguard).setIsDeviceSecure(true);
	}

	private Activity open() {
		// BillingActivity serves only as an ordinary screen that the lock covers.
		return Robolectric.buildActivity(BillingActivity.class).setup().get();
	}

	@Test
	public void refusedCredentialsCloseTheScreenAndGivenOnesOpenIt() {
		new ImportTrayPreferences(ctx).put("pflag", true);

		Activity refused = open();
		Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
		shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());

		((CustomApplication) ctx).mLastPause = 0;
		Activity given = open();
		ask = shadowOf(given).getNextStartedActivityForResult().intent;
		shadowOf(given).receiveResult(ask, Activity.RESULT_OK, null);
		assertFalse(given.isFinishing());
	}

	@Test
	public void noLockNoQuestion() {
		// pflag is never set in this test, so no activity is started for a result.
		assertNull(shadowOf(open()).getNextStartedActivityForResult());
	}
}
