package app.talvevio.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import app.talvevio.LoginRegActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.SettingsActivity;
import app.talvevio.TestSupport;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import backend.BackendServer;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Premium: plans from billing, discount links, and the backend's confirmation of a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

	private Context ctx;
	private String email;

	@Before
	public void setUp() throws Exception {
		BackendServer.ensureStarted();
		ctx = RuntimeEnvironment.getApplication();
		email = TestSupport.signIn(ctx, true).getString("email");
	}

	@After
	public void tearDown() {
		BillingProcessor.clearPurchases();
	}

	private static PremiumActivity open(Intent intent) {
		PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return premium;
	}

	/** Goes on to the plans through the view with id next and buys the plan behind the view with id plan. */
	private static void buy(PremiumActivity premium, int next, int plan) {
		premium.findViewById(next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		premium.findViewById(plan).performClick();
	}

	/** Waits for the snackbar to show a text containing part. */
	private static boolean snackbarShows(Activity activity, String part) {
		BooleanSupplier shown = () -> {
			TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
			return text != null && text.getText().toString().contains(part);
		};
		TestSupport.waitFor(shown);
		return shown.getAsBoolean();
	}

	/** Buys the plan with both its products owned and checks that the discounted one is confirmed. */
	private PremiumActivity buyDiscounted(Intent intent, int next, int plan, String discounted, String regular) {
		BillingProcessor.markPurchased(regular);
		BillingProcessor.markPurchased(discounted);
		PremiumActivity premium = open(intent);
		buy(premium, next, plan);
		TestSupport.waitFor(() -> premium.getVisibleFragment() instanceof CongratFragment);
		assertTrue(SharedPrefsHelper.getPurchaseIsConfirmed(ctx, discounted));
		assertFalse(SharedPrefsHelper.getPurchaseIsConfirmed(ctx, regular));
		return premium;
	}

	@Test
	public void boughtFromSettingsConfirmedAndClosed() {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.sttng_premium).performClick();
		Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		PremiumActivity premium = open(started);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		BillingProcessor.markPurchased("kc.android.lifetime2");
		buy(premium, R.id.actionFab, R.id.lifetimePurchase);
		assertEquals(View.GONE, premium.findViewById(R.id.lifetimePrice).getVisibility());
		TestSupport.waitFor(() -> premium.getVisibleFragment() instanceof CongratFragment);
		assertEquals(1, SharedPrefsHelper.getAccInfoPref(ctx).accStatus);
		assertTrue(BackendServer.premium(email).startsWith("1:"));
		assertFalse(new BillingProcessor(ctx, "", premium).isPurchased("kc.android.lifetime2"));

		premium.findViewById(R.id.actionFab).performClick();
		assertTrue(premium.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
		shadowOf(settings.get()).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(View.GONE, settings.get().findViewById(R.id.sttng_premium).getVisibility());
		assertTrue(open(started).isFinishing());
	}

	/** The discount snackbar's OK leads on to the plans. */
	@Test
	public void inviteFlagOffersTheDiscountAnnual() {
		buyDiscounted(new Intent(ctx, PremiumActivity.class).putExtra("discountFlag", "invite"),
				android.support.design.R.id.snackbar_action, R.id.annualSubscription,
				"kc.android.subscription.20discount", "kc.android.subscription");
	}

	/** A link opened while signed out leads through the sign-in form back to its discount. */
	@Test
	public void linkOpenedSignedOutOffersItsDiscountAfterSignInAndBackGoesToMain() {
		new ImportTrayPreferences(ctx).put("isLogin", false);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.app.example/black_friday"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo target = ctx.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		PremiumActivity linked = open(link.setClassName(target.packageName, target.name));
		assertTrue(linked.isFinishing());

		LoginRegActivity login = Robolectric.buildActivity(LoginRegActivity.class,
				shadowOf(linked).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> login.findViewById(R.id.reg_type_selector).isShown());
		login.findViewById(R.id.bttn_use_old).performClick();
		((TextInputLayout) login.findViewById(R.id.mailText)).getEditText().setText(email);
		((TextInputLayout) login.findViewById(R.id.passText)).getEditText().setText("secret1");
		login.findViewById(R.id.registerButton).performClick();
		TestSupport.waitFor(login::isFinishing);

		String discounted = "k\u0441.lifetime.blackfriday.sale";
		PremiumActivity premium = buyDiscounted(shadowOf(login).getNextStartedActivity(),
				R.id.actionFab, R.id.lifetimePurchase, discounted, "kc.android.lifetime2");
		assertFalse(new BillingProcessor(ctx, "", premium).isPurchased(discounted));
		premium.onBackPressed();
		Intent main = shadowOf(premium).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("back", false));
	}

	@Test
	public void refusedOrFailedConfirmationShowsAnErrorAndStoresNothing() {
		new ImportTrayPreferences(ctx).put("token", "bad");
		BillingProcessor.markPurchased("kc.android.monthlysub");
		PremiumActivity premium = open(new Intent(ctx, PremiumActivity.class));
		buy(premium, R.id.actionFab, R.id.monthlySubscription);
		assertTrue(snackbarShows(premium, "ZERO STATUS ERROR"));

		new ImportTrayPreferences(ctx).put("srvr", "http://offline.server.example/");
		premium.findViewById(R.id.monthlySubscription).performClick();
		assertTrue(snackbarShows(premium, "offline.server.example"));
		assertEquals(0, SharedPrefsHelper.getAccInfoPref(ctx).accStatus);
		assertTrue(BackendServer.premium(email).startsWith("0:"));

		premium.onBackPressed();
		premium.onBackPressed();
		assertTrue(premium.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
	}
}
