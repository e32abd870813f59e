/*
 * Shows a premium-upgrade screen that first works out which discount applies, then starts Google
 * Play billing with the matching product ids. The discount comes from one of three places: the
 * "discountFlag" extra, a Firebase dynamic link, or a link saved before a detour through login.
 * One floating action button and the fragment back stack move the user through three fragments:
 * about, premium type and congratulation. When billing reports a purchase or restored ownership,
 * makeKcPremiumConfirm sends the transaction to the server; on status 1 it stores a
 * level:payload:date string and shows the congratulation fragment. The purchase methods do nothing
 * until billing has initialized.
 */
package app.talvevio.premium;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.LockActivity;
import app.talvevio.LoginRegActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.FbaseAnalyticsTools;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.ui.MDToast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing handler callbacks: onBillingInitialized loads prices, onProductPurchased
 * and onPurchaseHistoryRestored lead into server confirmation.
 */
public class PremiumActivity extends LockActivity implements BillingProcessor.IBillingHandler {

  public static final String TAG = "PREMIUM_ACT";

  /**
   * Fragment tags; onFabClick, onBackPressed and the snackbar OK action compare the visible
   * fragment's tag with these to choose what to do.
   */
  private final String FRAGMENT_ABOUT_PREMIUM = "ABOUT_PREMIUM_TAG";
  private final String FRAGMENT_PREMIUM_TYPE = "PREMIUM_TYPE_TAG";
  private final String FRAGMENT_CONGRATULATE = "CONGRATULATE_TAG";

  /**
   * Default discount product ids. defineDiscountProductsAndInitBilling may replace them, and they
   * are used for buying only while the matching discount flag is true, but always for the restore
   * check.
   */
  public String mLifetimeDiscountProductId = "kc.android.lifetime";
  public String mAnnualSubDiscountProductId = "kc.android.subscription.20discount";
  /**
   * Price texts stay empty until onBillingInitialized fills them, and stay empty if a listing has
   * no priceText.
   */
  public String mLifetimePrice = "";
  public String mAnnualSubPrice = "";
  public String mLifetimePriceDiscount = "";
  public String mAnnualSubPriceDiscount = "";
  /**
   * These flags choose between the discount product id and the full-price id in
   * makeAnnualSubscription and makeLifeTimePurchase.
   */
  public boolean ANNUAL_DISCOUNT = false;
  public boolean LIFETIME_DISCOUNT = false;

  /**
   * Default discount text; the partner1 to partner5 cases show it unchanged because they never
   * assign it.
   */
  public String mDiscountMessage = "Для Вас 20% скидка, как для владельца часов KidsControl";

  public String mMonthlySubPrice = "";

  /**
   * Generated once per billing setup, passed with every purchase, and embedded in the stored
   * premium string.
   */
  private String mDeveloperPayload = "";
  private BillingProcessor mBillingProcessor;
  /**
   * Set only in onBillingInitialized; every make* purchase method returns early while it is false.
   */
  private boolean mReadyToPurchase = false;
  /**
   * Set on a purchase, so that onBackPressed reports RESULT_OK to the caller.
   */
  private boolean
      mAccountStatusIsChanged =
      false; // изначально статус аккаунта не менялся
  /**
   * Read from the "iAmFrom" extra (default 0) and passed to the analytics bundle on purchase.
   */
  private int mExtraFrom; // цель действия при переключении ачтивити
  private FirebaseAnalytics mFirebaseAnalytics;

  // true when launched with the "discountByLink" extra (after login from a discount link)
  private boolean
      premiumLaunchedAfterLogin =
      false;

  private ImportTrayPreferences mAppPrefs;
  private View mRootView;
  private Snackbar mSnackbar;
  /**
   * Reused for each fragment change; each transaction is committed right after it is built.
   */
  private FragmentTransaction mFragmentTransaction;
  private Toolbar mToolbar;
  private FloatingActionButton mFab;
  private ProgressDialog mProgressDialog;

  /**
   * Builds the key passed to the BillingProcessor constructor: it drops the first 16 characters,
   * then swaps the case of each ASCII letter and leaves every other byte as is. For example,
   * "aB9+" would become "Ab9+".
   */
  private String decodeK() {
    byte[]
        km =
        "MIIBIjYBKalbnRyQmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaHX8V2RK7Hu9WIbX8O0NTEl3nTK6kZSF5Uqc7VLLm47ftoGvguyHW5hWFgM/JL9uKYgCGqHTkvxs5vkSL9n6Tb/gXxTzkwM4cSf8E78JCOhgYMEf1cjPq6TpgdZ1xE/xMlBHsXokgnIb6SOhOpGihYKoRgR6xByT1Pur804F+6+ik8+GbLOQ/J5dABo1HGb2LA+TqV0kzcisGY/iipMr1hM1UAVigKHRZCQnwXtXcain8ytQLKCPu3LwM/Akg5LRSiEmaoisffX4aSXPCY0rRilnR5hufV4LRQfw3M4TENP+1B5qIdGtYPSb3dfRMENu9gZmgYUfx5kp5hK1R3rRrKWidaqab"
            .substring(16).getBytes();
    for (int i = 0; i < km.length; i++) {
      // Bytes 65 to 90 are 'A' to 'Z'; keeping the offset from 'A' and adding 'a' turns each into
      // its lowercase form, and the branch below does the reverse.
      if (km[i] >= 65 && km[i] <= 90) {
        km[i] = (byte) (km[i] - 65 + 'a');
      } else if (km[i] >= 97 && km[i] <= 122) {
        km[i] = (byte) (km[i] - 97 + 'A');
      }
    }
    return new String(km);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fab);
    mAppPrefs = new ImportTrayPreferences(this);
    // An already-premium account leaves before any UI or billing setup, so mBillingProcessor stays
    // null, which onDestroy checks for.
    if (SharedPrefsHelper.getAccInfoPref(
        PremiumActivity.this).accStatus > 0) {
      MDToast.makeText(this, "Your account is already premium", Toast.LENGTH_LONG);
      finish();
      return;
    }

    mRootView = findViewById(R.id.rootView);

    // Toolbar
    mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setTitle("");
    }

    // Styling StatusBar for Android 5.x+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.LTGRAY);
    }

    // Hide fab when click for avoid of fastly double clicks
    mFab = findViewById(R.id.actionFab);
    // onFabClick hides the FAB for most fragments, so a quick second tap cannot start the same
    // step twice.
    mFab.setOnClickListener(view -> onFabClick());
    mFab.show();

    // Init and add first fragment (about_premium)
    PremiumAboutFragment premiumAboutFragment = new PremiumAboutFragment();

    // This first back stack entry gives a count of 1 on the about screen, which onBackPressed
    // treats as the signal to finish the activity.
    mFragmentTransaction = getSupportFragmentManager().beginTransaction();
    mFragmentTransaction.add(R.id.fragmentContentLay, premiumAboutFragment, FRAGMENT_ABOUT_PREMIUM)
        .addToBackStack(null);
    mFragmentTransaction.commit();

    mFab.show();

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(PremiumActivity.this);
    // True when LoginRegActivity sent the user back here after checkIsUserSignedIn sent them to
    // log in.
    premiumLaunchedAfterLogin = getIntent().getBooleanExtra("discountByLink", false);

    // Priority order: an explicit discountFlag extra comes first, then a dynamic link (unless
    // returning from login), then the link saved before login.
    String discountFromAcc = getIntent().getStringExtra("discountFlag");
    if (discountFromAcc != null && !discountFromAcc.isEmpty()) {
      defineDiscountProductsAndInitBilling(getIntent().getStringExtra("discountFlag"));
    } else {
      if (!premiumLaunchedAfterLogin) {
        // The dialog cannot be cancelled and stays up until onBillingInitialized hides it.
        showProgressDialog(getString(R.string.please_wait));

        FirebaseDynamicLinks.getInstance()
            // Retrieve the dynamic link from the intent.
            .getDynamicLink(getIntent())
            .addOnSuccessListener(PremiumActivity.this, data -> {
              // No dynamic link in the intent means no discount, but billing still starts.
              if (data == null) {
                defineDiscountProductsAndInitBilling("");
                return;
              }

              String deepLink = "";
              // If link was from invitation email/sms
              FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(data);
              String invitationId = invite != null ? invite.getInvitationId() : "";

              // An app-invite link always maps to the "invite" discount, whatever its path.
              if (!invitationId.isEmpty()) {
                deepLink = "invite";
              } else { // If link was from ref share link
                if (PremiumActivity.this.getIntent().getData() != null) {

                  String discountData = PremiumActivity.this.getIntent().getData().toString();
                  // For a share link, the discount key is the last path segment, e.g.
                  // ".../spring_sale" gives "spring_sale". A URI with no slash gets no discount.
                  // If the intent has no data, deepLink stays "" and still goes through the saving
                  // and sign-in steps below.
                  int slashPosition = discountData.lastIndexOf("/");
                  if (slashPosition < 0) {
                    defineDiscountProductsAndInitBilling("");
                    return;
                  } else {
                    deepLink =
                        PremiumActivity.this.getIntent().getData().toString().substring(
                            slashPosition + 1);
                  }
                }
              }
              // Saved so that after login the relaunched activity can reuse it through the
              // "discountByLink" branch below.
              mAppPrefs.put("discountLink", deepLink);
              defineDiscountProductsAndInitBilling(deepLink);
              // Runs after billing setup; if the user is not logged in, this finishes the activity
              // and opens login.
              checkIsUserSignedIn();
            })
            .addOnFailureListener(e -> defineDiscountProductsAndInitBilling(""));
      } else {
        // Returning from login: reuse the key saved before the login step, or use no discount.
        String discountLink = mAppPrefs.getString("discountLink", "");
        if (discountLink != null && !discountLink.isEmpty()) {
          defineDiscountProductsAndInitBilling(discountLink);
        } else {
          defineDiscountProductsAndInitBilling("");
        }
      }
    }
  }

  /**
   * Sets the discount flags, product ids and message for a link key, then starts billing. A key
   * with no case, including "", leaves both flags false, so the full-price products are used. The
   * switch needs a non-null key; every caller here passes a checked or literal value.
   */
  private void defineDiscountProductsAndInitBilling(String link) {
    switch (link) {
      // An invite discounts both the annual subscription and the lifetime purchase.
      case ("invite"): {
        ANNUAL_DISCOUNT = true;
        LIFETIME_DISCOUNT = true;
        mAnnualSubDiscountProductId = "kc.android.subscription.20discount";
        mLifetimeDiscountProductId = "kc.android.lifetime";
        mDiscountMessage = getString(R.string.friend_invite_discount_message);
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      // Partner keys discount only the lifetime purchase; the annual subscription stays at full
      // price.
      case ("partner0"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        mDiscountMessage = "Для вас скидка 25%";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("partner1"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("partner2"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("partner3"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("partner4"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("partner5"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "null";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      // Seasonal sales each switch the lifetime purchase to their own product id.
      case ("spring_sale"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "kk.lifetime.spring.sale";
        mDiscountMessage = "Spring sale \u221250 %";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("christmas_sale"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "k\u0441.lifetime.christmas.sale";
        mDiscountMessage = "Christmas \u221250 %";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("back_to_school"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "k\u0441.lifetime.school.sale";
        mDiscountMessage = "Back to school \u221250 %";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
      case ("black_friday"): {
        ANNUAL_DISCOUNT = false;
        LIFETIME_DISCOUNT = true;
        mLifetimeDiscountProductId = "k\u0441.lifetime.blackfriday.sale";
        mDiscountMessage = "BlackFriday \u221250 %";
        showOkSnackbar(mDiscountMessage, R.color.prpl);
        break;
      }
    }

    // Developer payload for purchases
    mDeveloperPayload = CryptUtils.genDevPayload(PremiumActivity.this);
    mExtraFrom = getIntent().getIntExtra("iAmFrom", 0);

    // Init in-app billing
    mBillingProcessor = new BillingProcessor(PremiumActivity.this, decodeK(), this);
    // onBillingInitialized is called back once the billing service is ready.
    mBillingProcessor.initialize();
  }

  // this method use then user from email link arrive to app, need see discount predictions
  private void checkIsUserSignedIn() {
    // When no one is logged in, go to login with "discountByLink" so that the relaunched screen
    // uses the saved discount link.
    if (!mAppPrefs.getBoolean("isLogin", false)) {
      Intent intent = new Intent(PremiumActivity.this, LoginRegActivity.class);
      intent.putExtra("discountByLink", true);
      startActivity(intent);
      finish();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar Up arrow follows the same back-stack rules as the system Back button.
    if (item.getItemId() == android.R.id.home) {
      PremiumActivity.this.onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * FAB logic, looking for current fragment tag on action click and make
   * appropriate action
   */
  public void onFabClick() {
    // With no visible fragment, the click does nothing.
    Fragment fragment = getVisibleFragment();
    if (fragment != null) {

      switch (fragment.getTag()) {
        // On the about screen, the FAB moves to the plan choice; on the congratulation screen, it
        // acts as Back, which finishes because the stack holds only that entry.
        case (FRAGMENT_ABOUT_PREMIUM):
          mFab.hide();
          showPremiumTypeFragment();
          break;
        case (FRAGMENT_CONGRATULATE):
          onBackPressed();
          break;
        default:
          mFab.hide();
          break;
      }
    }
  }

  /**
   * Get visible fragment method
   *
   * @return current active and visible fragment
   */
  public Fragment getVisibleFragment() {
    // Returns the first visible fragment in the manager's list, or null if none is visible or the
    // list is null.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment != null && fragment.isVisible()) return fragment;
      }
    }
    return null;
  }

  /**
   * Method for processing fragments change
   */
  public void showPremiumTypeFragment() {
    mFab.hide();
    PremiumTypeFragment premiumTypeFragment = new PremiumTypeFragment();

    mFragmentTransaction = getSupportFragmentManager().beginTransaction();
    // Replacing and adding a back stack entry lets Back return to the about fragment, with a count
    // of 2 while the type fragment is shown.
    mFragmentTransaction.replace(R.id.fragmentContentLay, premiumTypeFragment, FRAGMENT_PREMIUM_TYPE)
        .addToBackStack(null);
    mFragmentTransaction.commit();
  }

  public void showCongratFragment() {
    Fragment currentFrag = getVisibleFragment();
    // The tag check stops a second confirmation, such as a restore after a purchase, from
    // rebuilding the screen.
    if (currentFrag.getTag() != null && !currentFrag.getTag().equals(FRAGMENT_CONGRATULATE)) {
      // Clearing the whole stack, then adding one entry, leaves a count of 1, so the next Back
      // finishes the activity.
      getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      CongratFragment congratFragment = new CongratFragment();
      mFragmentTransaction = getSupportFragmentManager().beginTransaction();
      mFragmentTransaction.replace(R.id.fragmentContentLay, congratFragment, FRAGMENT_CONGRATULATE)
          .addToBackStack(null);
      mFragmentTransaction.commit();
      mFab.show();
    }
  }

  @Override public void onBackPressed() {
    // Dismiss the snackbar before navigating back
    if (mSnackbar != null && mSnackbar.isShown()) {
      mSnackbar.dismiss();
    }

    // The count comes from this activity's fragment manager.
    int fragment_count = getSupportFragmentManager().getBackStackEntryCount();

    Fragment fragment = getVisibleFragment();
    // A count of 1 means only the root entry (about or congratulation) is left, so Back leaves the
    // screen.
    if (fragment_count == 1) {
      // Changing status result if it was
      if (mAccountStatusIsChanged) {
        Intent intent = new Intent();
        PremiumActivity.this.setResult(RESULT_OK, intent);
      }

      // If launched after login, return to a fresh main screen
      if (premiumLaunchedAfterLogin) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("back", true);
        // Clearing the task makes MainActivity the new root, since the login detour finished the
        // earlier activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }

      finish();
    } else {
      // With more than one entry, only the premium-type fragment pops back; on any other fragment,
      // Back is ignored.
      if (fragment.getTag() != null && fragment.getTag()
          .equals(FRAGMENT_PREMIUM_TYPE)) {
        mToolbar.setTitle("");
        mFab.show();
        super.onBackPressed();
      }
    }
  }

  @Override protected void onDestroy() {
    // release resources here
    if (mBillingProcessor != null) mBillingProcessor.release();
    super.onDestroy();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing processor gets first look at results from the Play purchase flow; only results
    // it does not handle reach the superclass.
    if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override public void onProductPurchased(@NonNull String productId,
                                           @Nullable TransactionDetails details) {
    // Marked before the server call, so Back returns RESULT_OK even if confirmation fails.
    mAccountStatusIsChanged = true;
    makeKcPremiumConfirm(details);
    Bundle bundle = FbaseAnalyticsTools.getLevelUpBundle(mExtraFrom);
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
  }

  @Override public void onBillingError(int errorCode, @Nullable Throwable error) {
  }

  @Override public void onPurchaseHistoryRestored() {
    // check whether the user has already purchased one of our products
    if (mBillingProcessor.isPurchased("kc.android.lifetime2")) {
      makeKcPremiumConfirm(mBillingProcessor.getPurchaseTransactionDetails("kc.android.lifetime2"));
    } else if (mBillingProcessor.isPurchased(mLifetimeDiscountProductId)) {
      makeKcPremiumConfirm(
          mBillingProcessor.getPurchaseTransactionDetails(mLifetimeDiscountProductId));
    } else if (mBillingProcessor.isSubscribed("kc.android.subscription")) {
      makeKcPremiumConfirm(
          mBillingProcessor.getSubscriptionTransactionDetails("kc.android.subscription"));
    } else if (mBillingProcessor.isSubscribed(mAnnualSubDiscountProductId)) {
      makeKcPremiumConfirm(
          mBillingProcessor.getSubscriptionTransactionDetails(mAnnualSubDiscountProductId));
    } else if (mBillingProcessor.isSubscribed("kc.android.monthlysub")) {
      makeKcPremiumConfirm(
          mBillingProcessor.getSubscriptionTransactionDetails("kc.android.monthlysub"));
    }
  }

  @Override public void onBillingInitialized() {
    hideProgressDialog();
    mReadyToPurchase = true;
    // Loading owned purchases from Google refreshes the data that onPurchaseHistoryRestored
    // checks.
    mBillingProcessor.loadOwnedPurchasesFromGoogle();
    String lifetimeDiscountCost =
        mBillingProcessor.getPurchaseListingDetails(mLifetimeDiscountProductId).priceText;
    // Each price field is overwritten only when its listing has a price text, so a missing listing
    // keeps the empty default.
    if (lifetimeDiscountCost != null) {
      mLifetimePriceDiscount = lifetimeDiscountCost;
    }

    String lifetimePrice = mBillingProcessor.getPurchaseListingDetails("kc.android.lifetime2").priceText;
    if (lifetimePrice != null) {
      mLifetimePrice = lifetimePrice;
    }

    String annualSubCostDiscount =
        mBillingProcessor.getSubscriptionListingDetails(mAnnualSubDiscountProductId).priceText;
    if (annualSubCostDiscount != null) {
      mAnnualSubPriceDiscount = annualSubCostDiscount;
    }

    String annualSubCost =
        mBillingProcessor.getSubscriptionListingDetails("kc.android.subscription").priceText;
    if (annualSubCost != null) {
      mAnnualSubPrice = annualSubCost;
    }

    String monthlySubCost =
        mBillingProcessor.getSubscriptionListingDetails("kc.android.monthlysub").priceText;
    if (monthlySubCost != null) {
      mMonthlySubPrice = monthlySubCost;
    }
  }

  public void makeMonthlySubscription() {
    // Before billing is ready, the tap does nothing silently.
    if (!mReadyToPurchase) return;
    mBillingProcessor.subscribe(this, "kc.android.monthlysub", mDeveloperPayload);
  }

  public void makeAnnualSubscription() {
    if (!mReadyToPurchase) return;
    // The discount id is used only when the link set ANNUAL_DISCOUNT.
    mBillingProcessor.subscribe(this,
        ANNUAL_DISCOUNT ? mAnnualSubDiscountProductId : "kc.android.subscription",
        mDeveloperPayload);
  }

  public void makeLifeTimePurchase() {
    if (!mReadyToPurchase) return;
    mBillingProcessor.purchase(this,
        LIFETIME_DISCOUNT ? mLifetimeDiscountProductId : "kc.android.lifetime2",
        mDeveloperPayload);
  }

  /**
   * Create kc accounts premium status as level:payload:activationDate
   *
   * @param details purchase transaction details
   */
  @SuppressWarnings("ConstantConditions") private void makeKcPremiumConfirm(
      final TransactionDetails details) {
    // The product id decides the level: the two annual ids give "2", monthly gives "3", and any
    // other product, including every lifetime id, keeps "1". For example, a monthly purchase
    // stores "3:<payload>:<yyyy-MM-dd>".
    final String productId = details.purchaseInfo.purchaseData.productId;
    // set local activation date for processing in dialog view
    String kcAccPremiumActivationDate =
        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(details.purchaseTime);

    String kcAccPremiumLevel = "1";
    switch (productId) {
      case ("kc.android.subscription"):
        kcAccPremiumLevel = "2";
        break;
      case ("kc.android.subscription.20discount"):
        kcAccPremiumLevel = "2";
        break;
      case ("kc.android.monthlysub"):
        kcAccPremiumLevel = "3";
        break;
    }

    final String
        premiumDataString =
        kcAccPremiumLevel + ":" + mDeveloperPayload + ":" + kcAccPremiumActivationDate;

    // The premium data is stored only after the server replies with status 1, so local premium
    // status follows server confirmation.
    KCHttpClient.confirmPurchase(PremiumActivity.this, details, new JsonHttpResponseHandler() {

      @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // A missing or non-integer status stays -1, matching neither branch, so nothing is stored
        // or shown.
        int status = -1;
        try {
          status = response.getInt("status");
        } catch (JSONException ignored) {
        }

        if (status == 1) {
          SharedPrefsHelper.putAccInfoPref(PremiumActivity.this, premiumDataString);

          // Consuming the lifetime purchase removes it from the products Play reports as owned, so
          // later restores no longer find it.
          if (productId.equals("kc.android.lifetime2")) {
            mBillingProcessor.consumePurchase("kc.android.lifetime2"); // consume life time
          }

          // Same consumption for whichever lifetime discount id the current link chose.
          if (productId.equals(mLifetimeDiscountProductId)) {
            mBillingProcessor.consumePurchase(
                mLifetimeDiscountProductId); // consume life time discount
          }

          SharedPrefsHelper.setPurchaseIsConfirmed(PremiumActivity.this, productId);
          showCongratFragment();
        } else if (status == 0) {
          // Status 0 is reported but leaves the account unchanged, so the user stays on the
          // current fragment.
          String msg = getString(R.string.error) + ", " + "ZERO STATUS ERROR";
          showLongSnackbar(msg, R.color.accent_red);
        }
      }

      @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
        // Network or HTTP failures show the throwable's message in red; nothing is stored.
        final String error = getString(R.string.error) + ", " + throwable.getMessage();
        showLongSnackbar(error, R.color.accent_red);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
        final String error = getString(R.string.error) + ", " + throwable.getMessage();
        showLongSnackbar(error, R.color.accent_red);
      }
    });
  }

  /**
   * Method to show short snackbar
   */
  @NonNull public void showSnackbar(@NonNull String msg, int colorId) {
    // Only one snackbar is tracked, so any visible one is dismissed before a new one replaces it.
    if (mSnackbar != null && mSnackbar.isShown()) {
      mSnackbar.dismiss();
    }

    mSnackbar = Snackbar.make(mRootView, msg, Snackbar.LENGTH_SHORT);
    mSnackbar.getView()
        .setBackgroundColor(
            ContextCompat.getColor(getApplicationContext(), colorId)); //Here Change the Color
    // The text view is found by the support library's snackbar id, to allow two lines in white on
    // the chosen background.
    TextView textView = mSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
    textView.setMaxLines(2);
    textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    mSnackbar.show();
  }

  /**
   * Method to show long snackbar
   */
  @NonNull public void showLongSnackbar(@NonNull String msg, int colorId) {
    if (mSnackbar != null && mSnackbar.isShown()) {
      mSnackbar.dismiss();
    }

    mSnackbar = Snackbar.make(mRootView, msg, Snackbar.LENGTH_LONG);
    mSnackbar.getView()
        .setBackgroundColor(
            ContextCompat.getColor(getApplicationContext(), colorId)); //Here Change the Color
    TextView textView = mSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
    textView.setMaxLines(2);
    textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    mSnackbar.show();
  }

  /**
   * Stays up until OK is pressed or another snackbar replaces it; used for discount messages.
   */
  @NonNull public void showOkSnackbar(@NonNull String msg, int colorId) {
    if (mSnackbar != null && mSnackbar.isShown()) {
      mSnackbar.dismiss();
    }

    mSnackbar = Snackbar.make(mRootView, msg, Snackbar.LENGTH_INDEFINITE);
    mSnackbar.getView()
        .setBackgroundColor(
            ContextCompat.getColor(getApplicationContext(), colorId)); //Here Change the Color
    TextView textView = mSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
    textView.setMaxLines(2);
    textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));


    // Set SnackBar button "OK"
    mSnackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    mSnackbar.setAction(getString(R.string.okButton), (view) -> {
    Fragment frag = getVisibleFragment();
    // On the about screen, OK advances like the FAB; elsewhere it only closes the snackbar.
    if (frag.getTag().equals(FRAGMENT_ABOUT_PREMIUM)) {
        onFabClick();
      } else {
        mSnackbar.dismiss();
      }
    });

    mSnackbar.show();
  }


  /**
   * Each call makes a new dialog stored in mProgressDialog, so hideProgressDialog can only dismiss
   * the latest one.
   */
  private void showProgressDialog(String message) {
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setTitle(getString(R.string.loading_title));
    mProgressDialog.setMessage(message);
    mProgressDialog.setCancelable(false);
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.show();
  }

  private void hideProgressDialog() {
    // The null check covers paths that never showed a dialog, such as an explicit discount flag or
    // a return from login.
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }
}
