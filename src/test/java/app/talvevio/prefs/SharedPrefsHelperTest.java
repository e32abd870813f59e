package app.talvevio.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.talvevio.tools.AccInfoStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account info stored as "type:date:email". */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefsHelperTest {

	@Test
	public void accountInfoParsing() {
		Context ctx = RuntimeEnvironment.getApplication();
		AccInfoStruct free = SharedPrefsHelper.getAccInfoPref(ctx);
		assertEquals(0, free.accStatus);
		assertEquals("null", free.expDate);

		SharedPrefsHelper.putAccInfoPref(ctx, "2:cGF5bG9hZA==:2026-12-16");
		AccInfoStruct annual = SharedPrefsHelper.getAccInfoPref(ctx);
		assertEquals(2, annual.accStatus);
		assertEquals("cGF5bG9hZA==", annual.expDate);
		assertEquals("2026-12-16", annual.email);
	}
}
