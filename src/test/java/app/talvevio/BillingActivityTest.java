/*
 * Robolectric test of BillingActivity opened through the billing menu item of AdvancedActivity. It
 * checks the toast shown when a purchase is tried too early, that an unpaid purchase leaves the
 * remove-ads state off, and that the premium button starts PremiumActivity and finishes the
 * billing screen.
 */
package app.talvevio;

import static app.talvevio.SettingsActivityTest.idle;
import static app.talvevio.SettingsActivityTest.menu;
import static app.talvevio.SettingsActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Remove ads, opened from the advanced settings; billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@Test
	public void unpaidRemoveAdsAndGoingToPremium() {
		Context ctx = RuntimeEnvironment.getApplication();
		AdvancedActivity adv = Robolectric.buildActivity(AdvancedActivity.class, new Intent(ctx, AdvancedActivity.class)).setup().get();
		idle();
		menu(adv, R.id.action_billing);
		// Only created, and clicked before idle(), so the first purchase attempt meets a purchase
		// service that is not yet ready.
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, started(adv)).create().get();

		billing.findViewById(R.id.btn_brnz).performClick();
		assertEquals("Purchasing Service is not ready ...", ShadowToast.getTextOfLatestToast());

		idle();
		billing.findViewById(R.id.btn_brnz).performClick();
		idle();
		// The count stays at 1, so the click after idle() shows no toast of its own.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(View.GONE, billing.findViewById(R.id.brnz_done).getVisibility());
		// Unpaid, so kcRmAdsPref is stored as false, the done marker stays GONE and the label
		// keeps its remove-ads text.
		assertFalse(new ImportTrayPreferences(ctx).getBoolean("kcRmAdsPref", true));
		assertEquals(ctx.getString(R.string.sttngs_rm_ads), ((TextView) billing.findViewById(R.id.removeAds)).getText().toString());

		billing.findViewById(R.id.btn_go_to_prem).performClick();
		Intent premium = started(billing);
		assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
		// 4 is the iAmFrom value the billing screen passes, and it finishes itself after starting
		// PremiumActivity.
		assertEquals(4, premium.getIntExtra("iAmFrom", 0));
		assertTrue(billing.isFinishing());
	}
}
