/*
 * Drives the entry screen where a user picks between creating an account, joining with an invite
 * code or signing in, then sends that request and stores the session data that comes back.
 * onCreate first routes away to the SOS or main screen when no form is needed. Otherwise it checks
 * connectivity and, on a first start, asks for phone-state permission before fetching the server
 * address through ServerInfoHandler. SELECTED_BUTTON is the shared state: the show* methods set it
 * and toggle which fields are visible, showContentPage redraws from it, and textFieldsHasErrors
 * validates only the visible fields. A successful reply saves the token and flags to mAppPrefs and
 * opens the main or premium screen.
 */
package app.talvevio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;
import app.talvevio.tools.FbaseAnalyticsTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.TextInputValidator;
import app.talvevio.tools.security.ParamsJuggler;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MyBottomDialogs;
import app.talvevio.ui.MySnackbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vlonjatg.progressactivity.ProgressRelativeLayout;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The permissions dispatcher library generates LoginRegActivityPermissionsDispatcher from this
 * annotation, and that class calls the annotated methods below, so those methods must not be
 * private.
 */
@RuntimePermissions
public class LoginRegActivity extends AppCompatActivity {

	/**
	 * Package-private so that ServerInfoHandler can anchor its snackbars on it.
	 */
	View coordinatorLayout;

	private static final String TAG = "REG_ACTIVITY";
	/**
	 * Package-private because ServerInfoHandler also writes the "srvr" key through it.
	 */
	ImportTrayPreferences mAppPrefs;         // To store preferences such as srvr and other persistent stuff
	private FirebaseAnalytics mFirebaseAnalytics;

	// View Items
	private ProgressRelativeLayout progressLay;
	private TextView regTitleText, textAboutInvite, textForgotPass;
	private Button registerButton;
	private LinearLayout selectRegTypeLay;
	private TextInputLayout txtInpName, txtInpMail, txtInpPass, txtInpCode;


    /**
     * Upper limits are enforced live by the text watchers, which disable the register button;
     * lower limits are checked only in textFieldsHasErrors.
     */
    private int MIN_NAME_SIZE = 2;
    private int MAX_NAME_SIZE = 30;
    private int MIN_MAIL_SIZE = 5;
    private int MAX_MAIL_SIZE = 40;
    private int MIN_PASS_SIZE = 4;
    private int MAX_PASS_SIZE = 20;
	/**
	 * The code itself has six characters, but the field holds INV_CODE_SIZE + 1 because a dash
	 * follows the third character, e.g. "ABC-DEF" is 7 characters.
	 */
	private int INV_CODE_SIZE = 6;

	/**
	 * Both are overwritten from mAppPrefs at the start of onCreate, so these initial values are
	 * never used for decisions.
	 */
	private boolean firstTimeStart = true, isLogin = false;
	private boolean intentExtraUseInvite = false; // check if invite is passed to this intent
	private boolean intentExtraLogout = false; // check if this intent is called from user logout
	private boolean intentChildWantSettings = false; // check if this intent is called from a child that wants settings

	private RequestParams requestParams;
	public static final String SHOW_SIGN_IN_EXTRA = "show_sign_in";
	public static final String CHILD_WANT_SETTINGS_EXTRA = "child_want_sets";
	public static final String USE_INVITE_EXTRA = "use_invite";

	/**
	 * Mode values; their order matters because backClick treats any value above
	 * CHOOSE_REG_METHOD_SELECTED as being inside a form.
	 */
	private final int CHOOSE_REG_METHOD_SELECTED = 0;
	private final int REGISTRATION_SELECTED = 1;
	private final int USE_INVITE_SELECTED = 2;
	private final int SIGN_IN_SELECTED = 3;

	/**
	 * Current mode, set from the intent extras in onCreate and afterwards by the show* methods.
	 */
	private int SELECTED_BUTTON = CHOOSE_REG_METHOD_SELECTED;

	private ScrollView mainRegScrollView;

	/**
	 * Written by ServerInfoHandler when the server reports status 0.
	 */
	boolean isNewUser = false;

	/**
	 * Once set, showRationaleForPhone switches to the denial wording and no longer shows the note
	 * snackbar.
	 */
	private boolean phoneDenyWasClicked = false;

	private Snackbar mRationaleNoteSnack;
	/**
	 * onActivityResult reruns checkConnAndFirstStart for both request codes, so returning from
	 * Wi-Fi settings or app settings retries the whole start check.
	 */
	private int REQ_CODE_CHECK_CONNECTION = 111;
	private int REQ_CODE_NEVERASK_PERMISSIONS = 112;

	/**
	 * Created in savePurchasedProducts and released in onDestroy.
	 */
	private BillingProcessor billingP;
	// Decodes the billing key: drops the prefix and swaps letter case
	private String decodeK() {
		String k = "MIIBIjYBKalbnRyQmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaHX8V2RK7Hu9WIbX8O0NTEl3nTK6kZSF5Uqc7VLLm47ftoGvguyHW5hWFgM/JL9uKYgCGqHTkvxs5vkSL9n6Tb/gXxTzkwM4cSf8E78JCOhgYMEf1cjPq6TpgdZ1xE/xMlBHsXokgnIb6SOhOpGihYKoRgR6xByT1Pur804F+6+ik8+GbLOQ/J5dABo1HGb2LA+TqV0kzcisGY/iipMr1hM1UAVigKHRZCQnwXtXcain8ytQLKCPu3LwM/Akg5LRSiEmaoisffX4aSXPCY0rRilnR5hufV4LRQfw3M4TENP+1B5qIdGtYPSb3dfRMENu9gZmgYUfx5kp5hK1R3rRrKWidaqab";
		// Drops the first 16 characters before the case swap.
		k = k.substring(16);

		// Only the ASCII letter ranges are changed; digits, '+' and '/' pass through, so for
		// example "aB9/" becomes "Ab9/".
		byte[] bytesArr = k.getBytes();
		for (int i = 0; i < bytesArr.length; i++) {
			if (bytesArr[i] >= 65 && bytesArr[i] <= 90) {
				// 65..90 are 'A'..'Z'; adding 32 maps each to its lower-case letter, and the next
				// branch does the reverse.
				bytesArr[i] = (byte) (bytesArr[i] - 65 + 97);
			} else if (bytesArr[i] >= 97 && bytesArr[i] <= 122) {
				bytesArr[i] = (byte) (bytesArr[i] - 97 + 65);
			}
		}
		return new String(bytesArr);
	}

	/**
	 * The preferences are read before setContentView because the quick-SOS path finishes without
	 * ever showing a layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppPrefs = new ImportTrayPreferences(getApplicationContext());
		firstTimeStart = mAppPrefs.getBoolean("firstTimeLoadingFlag", true);
		isLogin = mAppPrefs.getBoolean("isLogin", false);

		// avoid going to reg/log activity if Quick SOS was clicked
		if (getIntent().getAction() != null && getIntent().getAction().equals("start_sos")) {
			// A logged-in user goes straight to SosActivity with widgetClick set; anyone else gets
			// no screen at all.
			if (isLogin) {
				Intent i = new Intent(LoginRegActivity.this, SosActivity.class);
				i.putExtra("widgetClick", true);
				startActivity(i);
				finish();
			} else {
				// for non-logged widget-Quick SOS users, the activity is just closed
				finish();
			}
		} else {
			setContentView(R.layout.activity_login_reg);

			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

			// The extras are applied in order, so a later one wins: if both USE_INVITE_EXTRA and
			// SHOW_SIGN_IN_EXTRA are set, the screen opens in sign-in mode.
			intentExtraUseInvite = getIntent().getBooleanExtra(USE_INVITE_EXTRA, false);
			if (intentExtraUseInvite) {
				SELECTED_BUTTON = USE_INVITE_SELECTED;
			}
			intentExtraLogout = getIntent().getBooleanExtra(SHOW_SIGN_IN_EXTRA, false);
			if (intentExtraLogout) {
				SELECTED_BUTTON = SIGN_IN_SELECTED;
			}
			intentChildWantSettings = getIntent().getBooleanExtra(CHILD_WANT_SETTINGS_EXTRA, false);
			if (intentChildWantSettings) {
				SELECTED_BUTTON = SIGN_IN_SELECTED;
			}


			// If LoginRegActivity is not called for invite, sign in or child settings
			// and user is already logged in (or is a child)
			boolean iAmParent = mAppPrefs.getBoolean("isParent", true);
			// Without any of the three extras, a logged-in user or a child device (isParent false)
			// skips the form; a missing isParent key counts as parent. The return matters because
			// initViews has not run, so the listener setup below would hit unset view fields.
			if (!(intentExtraUseInvite || intentExtraLogout || intentChildWantSettings) &&
					(isLogin || !iAmParent)) {
				// The activity is closed and the main screen is shown.
				startActivity(new Intent(this, MainActivity.class));
				finish();
				return;
			} else {
				// Login Activity for not-logged users
				initViews();
				checkConnAndFirstStart();
			}
			// Runs on every path that shows the form, so the billing connection is opened here and
			// must be released in onDestroy.
			savePurchasedProducts();


			/*************************************************************
			 *      UI Events
			 */

			// set Register button disabled until the user picks what option he wants for registration
			registerButton.setEnabled(false);

			// Each watcher sets the register button from its own field only, so the button follows
			// the field edited last; for example, 31 characters in the name disable it.
			txtInpName.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean tooLong = s.length() > MAX_NAME_SIZE;
					registerButton.setEnabled(!tooLong);
					if (tooLong) {
						showTextInputError(txtInpName, getString(R.string.too_long));
					} else {
						hideTextInputError(txtInpName);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			txtInpMail.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean tooLong = s.length() > MAX_MAIL_SIZE;
					registerButton.setEnabled(!tooLong);
					if (tooLong) {
						showTextInputError(txtInpMail, getString(R.string.too_long));
					} else {
						hideTextInputError(txtInpMail);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Get stored email from prefs and fill it to the corresponding text field
			// This will help user SIGN_IN.
			String storedMail = mAppPrefs.getString("email", "");
			// setText fires the mail watcher, which enables the register button when the stored
			// address fits MAX_MAIL_SIZE.
			if (storedMail != null && !storedMail.equals("")) {
				txtInpMail.getEditText().setText(storedMail);
			}

			txtInpPass.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean tooLong = s.length() > MAX_PASS_SIZE;
					registerButton.setEnabled(!tooLong);
					if (tooLong) {
						showTextInputError(txtInpPass, getString(R.string.too_long));
					} else {
						hideTextInputError(txtInpPass);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// The length filter caps input at seven characters including the dash, and AllCaps
			// turns typed letters into capitals.
			txtInpCode.getEditText().setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(INV_CODE_SIZE + 1), new InputFilter.AllCaps()});

			txtInpCode.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean tooLong = s.length() > INV_CODE_SIZE + 1;
					registerButton.setEnabled(!tooLong);

					// before < count means characters were added; reaching three appends a dash
					// and moves the cursor to the end, e.g. "AB" plus "C" becomes "ABC-". The
					// inner setText triggers this watcher again with length 4, which matches
					// neither branch, so it does not loop.
					if (s.length() == 3 && before < count) {
						txtInpCode.getEditText().setText(s + "-");
						txtInpCode.getEditText().setSelection(
								txtInpCode.getEditText().getText().length());
					}

					// On a deletion that leaves fewer than three characters, any dash is stripped,
					// e.g. "A-" becomes "A".
					if (s.length() < 3 && before > count) {
						txtInpCode.getEditText().setText(s.toString().replace("-", ""));
						txtInpCode.getEditText().setSelection(
								txtInpCode.getEditText().getText().length());
					}

					if (tooLong) {
						showTextInputError(txtInpCode, getString(R.string.too_long));
					} else {
						hideTextInputError(txtInpCode);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// Until consent is stored, a non-cancelable privacy dialog appears one second after
			// the form is built.
			if (!SharedPrefsHelper.getPolicyConsentPref(this)) {
				new Handler().postDelayed(() -> {
					final BottomSheetDialog bottomSheetDialog =
							MyBottomDialogs.getPrivacyPolicyDialog(LoginRegActivity.this, true);
					bottomSheetDialog.setCancelable(false);
					bottomSheetDialog.setCanceledOnTouchOutside(false);
					bottomSheetDialog.show();
				}, 1000);
			}
		}// if Quick SOS
	}

	/**
	 * This method is for all views that are used in other methods:
	 */
	private void initViews() {
		// Title Bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar is optional in the layout; when present it shows the app label in white as
		// the action bar.
		if (toolbar != null) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
			String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
			toolbar.setTitle(appName);
			setSupportActionBar(toolbar);
		}

		progressLay = findViewById(R.id.progressActivity);
		coordinatorLayout = findViewById(R.id.reg_crdntr_lay);
		regTitleText = findViewById(R.id.reg_textview);
		textAboutInvite = findViewById(R.id.about_invite);
		textForgotPass = findViewById(R.id.forgot_pass_button);

		selectRegTypeLay = findViewById(R.id.reg_type_selector);
		mainRegScrollView = findViewById(R.id.ScrollView01);

		txtInpName = findViewById(R.id.nameText);
		txtInpCode = findViewById(R.id.codeText);
		txtInpMail = findViewById(R.id.mailText);
		txtInpPass = findViewById(R.id.passText);

		registerButton = findViewById(R.id.registerButton);

		// The label is loaded again here for the in-page title text.
		TextView appLabelText = findViewById(R.id.appLabelText);
		String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		appLabelText.setText(appName);
	}

	/**
	 * Online with a first start, this fetches the server address, asking for phone-state
	 * permission first when needed; online otherwise, it shows the form directly without any
	 * server call; offline, it shows an error page whose button opens Wi-Fi settings, and the
	 * result comes back here through onActivityResult.
	 */
	private void checkConnAndFirstStart() {
		if (ConnUtil.checkConn(LoginRegActivity.this)) {
			// check if it's first time started
			if (firstTimeStart) {
				// Blank state while the permission or server step runs.
				showEmptyPage();
				// Only devices without telephony ask for the approximate IP location, in parallel
				// with the steps below.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					getFreeGeoIp();
				}
				if (!Permissions.phoneGranted(this)) {
					// Check if a rationale to be shown to the user
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.READ_PHONE_STATE)) {
						// When Android reports that a rationale is due, the dispatcher routes to
						// showRationaleForPhone, which shows its own explanation page.
						LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(this);
					} else {
						// First request: the activity shows its own welcome page and note
						// snackbar, and the real permission request starts only when the user taps
						// allow.
						mRationaleNoteSnack = MySnackbar.getIndefiniteSnack(getApplicationContext(), coordinatorLayout,
								getString(R.string.rationale_phone_note),
								android.R.color.transparent);
						mRationaleNoteSnack.show();
						showPermissionMessage(getString(R.string.welcome), getString(R.string.rationale_phone),
								getString(R.string.button_allow), v -> {
									LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(this);
									mRationaleNoteSnack.dismiss();
								});
					}
				} else {
					// Permission already granted, so the server lookup starts at once.
					getMyServer();
				}
			} else {
				// Later starts do not fetch the server address and show the form in the current
				// mode.
				showContentPage();
			}
		} else {
			showCustomErrorPage(getString(R.string.check_internet),
					getString(R.string.title_activity_settings),
					v -> startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
							REQ_CODE_CHECK_CONNECTION));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent inIntent) {
		// Other request codes are ignored.
		if (requestCode == REQ_CODE_CHECK_CONNECTION || requestCode == REQ_CODE_NEVERASK_PERMISSIONS) {
			checkConnAndFirstStart();
		}
	}

	/**
	 * Dispatches clicks by view id; ids not listed here do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button: {
				backClick();
				break;
			}
			case R.id.forgot_pass_button: {
				SharedPrefsHelper.useGoOrGo2(this);
				Uri uriForgotPass = Uri.parse("https://service.example/#/forgotpassword");
				startActivity(new Intent(Intent.ACTION_VIEW, uriForgotPass));
				break;
			}
			case R.id.registerButton: {
				// Validation runs before any request. Sign-in mode goes to doLogin, and every
				// other mode goes to doRegister, which sends an invite request only in
				// USE_INVITE_SELECTED.
				hideKeyBoard();
				// If no textFields has errors
				if (!textFieldsHasErrors()) {
					// If user currently has Selected sign in
					if (SELECTED_BUTTON == SIGN_IN_SELECTED) {
						doLogin();
					} else {
						doRegister();
					}
				}
				break;
			}
		}
	}

	/**
	 * Resets to the chooser, hides the form and clears every field and error, which also erases
	 * the email prefilled from preferences.
	 */
	private void showRegMethodChooser() {
		SELECTED_BUTTON = CHOOSE_REG_METHOD_SELECTED;

		mainRegScrollView.setVisibility(View.GONE);
		selectRegTypeLay.setVisibility(View.VISIBLE);

		textAboutInvite.setVisibility(View.GONE);
		textForgotPass.setVisibility(View.GONE);

		hideTextInputError(txtInpName);
		hideTextInputError(txtInpCode);
		hideTextInputError(txtInpMail);
		hideTextInputError(txtInpPass);

		txtInpName.getEditText().setText("");
		txtInpCode.getEditText().setText("");
		txtInpMail.getEditText().setText("");
		txtInpPass.getEditText().setText("");
	}

	/**
	 * Visibility set here decides which fields textFieldsHasErrors checks: name, mail and
	 * password.
	 */
	private void showSimpleReg() {
		mFirebaseAnalytics.logEvent
				(FirebaseAnalytics.Event.SELECT_CONTENT, FbaseAnalyticsTools.getRegDefaultBundle());

		SELECTED_BUTTON = REGISTRATION_SELECTED;
		regTitleText.setText(getString(R.string.title_activity_registration));
		selectRegTypeLay.setVisibility(View.GONE);

		mainRegScrollView.setVisibility(View.VISIBLE);
		registerButton.setText(getString(R.string.register_button));

		txtInpName.setVisibility(View.VISIBLE);
		txtInpCode.setVisibility(View.GONE);
		txtInpMail.setVisibility(View.VISIBLE);
		txtInpPass.setVisibility(View.VISIBLE);
	}

	/**
	 * Invite mode checks and sends only the name and code; mail and password stay hidden.
	 */
	private void showRegByInvite() {
		mFirebaseAnalytics.logEvent
				(FirebaseAnalytics.Event.SELECT_CONTENT, FbaseAnalyticsTools.getRegByCodeBundle());
		SELECTED_BUTTON = USE_INVITE_SELECTED;
		regTitleText.setText(getString(R.string.use_invite));
		textAboutInvite.setVisibility(View.VISIBLE);
		selectRegTypeLay.setVisibility(View.GONE);

		mainRegScrollView.setVisibility(View.VISIBLE);
		registerButton.setText(getString(R.string.join));

		txtInpName.setVisibility(View.VISIBLE);
		txtInpCode.setVisibility(View.VISIBLE);
		txtInpMail.setVisibility(View.GONE);
		txtInpPass.setVisibility(View.GONE);
	}

	/**
	 * Sign-in mode checks only mail and password.
	 */
	private void showSignIn() {
		SELECTED_BUTTON = SIGN_IN_SELECTED;
		regTitleText.setText(getString(R.string.sign_in));
		textForgotPass.setVisibility(View.VISIBLE);

		selectRegTypeLay.setVisibility(View.GONE);

		mainRegScrollView.setVisibility(View.VISIBLE);
		registerButton.setText(getString(R.string.register_button));

		txtInpName.setVisibility(View.GONE);
		txtInpCode.setVisibility(View.GONE);
		txtInpMail.setVisibility(View.VISIBLE);
		txtInpPass.setVisibility(View.VISIBLE);
	}

	public void onRegTypeClick(View view) {
		hideKeyBoard();
		switch (view.getId()) {
			// Each case calls one mode setter; the break after each block stops fall-through to
			// the next case.
			case R.id.bttn_create_new: {
				showSimpleReg();
			}
			break;
			case R.id.bttn_use_code: {
				showRegByInvite();
			}
			break;
			case R.id.bttn_use_old: {
				showSignIn();
			}
			break;
		}
	}
	/**
	 *      END OF UI EVENTS
	 *************************************************************/

	/**
	 * This method make changes in UI and run doRegister if needed:
	 */
	protected void doRegister() {
		// Decides which request is sent; fields for the other mode stay as empty strings.
		boolean useCode = (SELECTED_BUTTON == USE_INVITE_SELECTED);
		progressLay.showLoading();

		String codeForReg = "", mailForReg = "", passForReg = "";

		String nameForReg = txtInpName.getEditText().getText().toString().trim();
		if (useCode) {
			// The dash is removed, so the server receives six characters: "ABC-DEF" is sent as
			// "ABCDEF".
			codeForReg = txtInpCode.getEditText().getText().toString().trim().replace("-", "");
		} else {
			mailForReg = txtInpMail.getEditText().getText().toString().trim();
			passForReg = txtInpPass.getEditText().getText().toString().trim();
		}

		// ID for this app install
		String androidID = AppID.getAppID(this);

		// Embedded Params
		if (useCode) {
			// The invite request carries no mail or password.
			requestParams = ParamsJuggler.juggleRegByInviteParams(androidID, nameForReg, codeForReg);
		} else {
			requestParams = ParamsJuggler.juggleRegParams(androidID, nameForReg, mailForReg, passForReg, "true");
		}

		// Make Registration call Asynchronously to server
		KCHttpClient.get(this, "/register2", requestParams, new JsonHttpResponseHandler() {
			// Read once when the handler is created and used as the prefix of every error message
			// below.
			final String errorTitle = getString(R.string.registration_error_title); // "Registration error"

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int status;
				String token = "", userMail = "", role="";
				int oid, sid;
				String premium;

				// Read JSon response from server
				try {
					// This value will be 1 if everything is good or another number in case of failure
					status = response.getInt("status");
				} catch (JSONException e) {
					String errMssg = errorTitle + "\n" + e.getLocalizedMessage();
					showLoginRegistrationError(errMssg);
					return;
				}

				// Status 1 means success; 4, 8 and any other value take the error branches below.
				if (status == 1) {
					// A blank page replaces the spinner while the reply is saved and the next
					// screen opens.
					showEmptyPage();
					// if status is ok, re-fetch the json Object
					try {
						// These fields are obtain on every registration
						token = response.getString("token");
						// If any of these keys is missing, the JSONException path shows an error
						// and nothing is saved.
						userMail = response.getString("email");
						oid = response.getInt("oid");
						sid = response.getInt("sid");
						premium = response.getString("premium");
					} catch (JSONException e) {
						String errorMssg = errorTitle + "\n" + e.getLocalizedMessage();
						showLoginRegistrationError(errorMssg);
						return;
					}
					// Only invite replies are read for a role, and a missing key leaves it empty.
					if (useCode) {
						try {
							role = response.getString("isparent");
						} catch (JSONException e) {
							role="";
						}
					}

					// Status 1 with an empty token is still treated as a failure, and nothing is
					// stored.
					if (token.isEmpty()) {
						String errorMssg = errorTitle + "\n" + getString(R.string.wrongPasswordOrLogin);
						showLoginRegistrationError(errorMssg);
					} else {
						SharedPrefsHelper.putAccInfoPref(LoginRegActivity.this, premium);
						mAppPrefs.put("token", token);
						mAppPrefs.put("email", userMail);
						mAppPrefs.put("name", nameForReg);
						// An empty role (plain registration, or a missing key) or "1" marks a
						// parent; any other value, such as "0", marks a child device.
						mAppPrefs.put("isParent", role.isEmpty() || role.equals("1"));
						mAppPrefs.put("oid", oid);
						mAppPrefs.put("sid", sid);
						mAppPrefs.put("isSidOidAdded", true);
						// isLogin flag will be true after calling loginRegSuccessGo2Main
						loginRegSuccessGo2Main();
					}
				} else if (status == 4) {
					String errMssg = errorTitle + " (BAD E-MAIL FORMAT)\n" + getString(R.string.register_emailfields_typo);
					showLoginRegistrationError(errMssg);
				} else if (status == 8) {
					// A wrong invite code returns to the form with a snackbar, so the typed fields
					// stay in place.
					showContentPage();
					MySnackbar.getShortColorSnack(getApplicationContext(), coordinatorLayout,
							getResources().getString(R.string.wrong_code), R.color.accent_red).show();
				} else {
					String errorMssg = errorTitle + " (UNKNOWN REG ERROR)\n" + getString(R.string.registration_error_message);
					showLoginRegistrationError(errorMssg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Network or HTTP failure; the error page's Back button returns to the form
				// through showContentPage.
				String mergeMessage = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
				showLoginRegistrationError(mergeMessage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				String mergeMessage = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
				showLoginRegistrationError(mergeMessage);
			}
		});
	}

	/**
	 * This method make changes in UI and run DoLogin if needed
	 */
	protected void doLogin() {
		// The spinner stays until one of the callbacks below replaces it with a page or the form.
		progressLay.showLoading();

		String mailForLogin = txtInpMail.getEditText().getText().toString().trim();
		String passForLogin = txtInpPass.getEditText().getText().toString().trim();

		// Embedded Params
		requestParams = ParamsJuggler.juggleLoginParams(mailForLogin, passForLogin);

		// Unlike registration, there is no install ID in the request and only status, premium and
		// token are read from the reply.
		KCHttpClient.get(this, "/login/", requestParams, new JsonHttpResponseHandler() {
			final String errorTitle = getString(R.string.error);

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Read JSon response from server
				int status;
				// These two fields are obtain on every login
				String premium, token;
				try {
					status = response.getInt("status");
				} catch (JSONException e) {
					String mergeError = errorTitle + "\n" + e.getLocalizedMessage();
					showLoginRegistrationError(mergeError);
					return;
				}
				// Status 1 is success and 7 means wrong credentials; any other value shows a
				// generic error page.
				if (status == 1) {
					showEmptyPage();
					// if status is ok, re-fetch the json Object
					try {
						// These fields are obtain on every login
						premium = response.getString("premium");
						token = response.getString("token");
					} catch (JSONException e) {
						String mergeError = errorTitle + "\n" + e.getLocalizedMessage();
						showLoginRegistrationError(mergeError);
						return;
					}

					// Since this reply is not read for oid or sid, they are requested separately
					// through CustomApplication.getOidSidRequest.
					CustomApplication.getOidSidRequest(LoginRegActivity.this);
					SharedPrefsHelper.putAccInfoPref(getApplicationContext(), premium);
					mAppPrefs.put("token", token);
					// Stores the address as typed, not one from the reply.
					mAppPrefs.put("email", mailForLogin);

					// The child-settings path hands the token to SettingsActivity and skips
					// loginRegSuccessGo2Main, so isLogin and firstTimeLoadingFlag are left as they
					// were.
					if (intentChildWantSettings) {
						Intent intent = new Intent(LoginRegActivity.this, SettingsActivity.class);
						intent.putExtra("token", token);
						startActivity(intent);
						finish();
					} else {
						loginRegSuccessGo2Main();
					}
				} else if (status == 7) {
					// Wrong password or login
					showContentPage();
					// Wrong credentials return to the form with a short red snackbar instead of
					// the error page.
					MySnackbar.getShortColorSnack(getApplicationContext(), coordinatorLayout,
							getResources().getString(R.string.wrongPasswordOrLogin), R.color.accent_red).show();
				} else {
					String mergeError = errorTitle + " (UNKNOWN LOGIN ERROR)";
					showLoginRegistrationError(mergeError);
				}
			} // onSuccess ends

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure overloads show the same page with the throwable's message.
				String mergeMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
				showLoginRegistrationError(mergeMssg);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				String mergeMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
				showLoginRegistrationError(mergeMssg);
			}
		});
	}

	// When user successfully registered or logged in:
	// save login flags and go to the premium or main screen
	private void loginRegSuccessGo2Main() {
		// With isLogin set, onCreate skips this form on later launches unless one of the three
		// extras is passed.
		mAppPrefs.put("isLogin", true);
		mAppPrefs.put("firstTimeLoadingFlag", false);
		// The discountByLink extra of the intent that started this screen sends the user to
		// PremiumActivity instead of the main screen.
		if (getIntent().getBooleanExtra("discountByLink", false)) {
			Intent intent = new Intent(this, PremiumActivity.class);
			intent.putExtra("discountByLink", true);
			startActivity(intent);
		} else {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("rfrsh", true);
			i.putExtra("quick_location", true);
			startActivity(i);
		}
		finish();
	}

	/**
	 * This Method should be called on every click on reg/signin btn (from onClick method)
	 *
	 * @return true if any visible text field has an error
	 */
	private boolean textFieldsHasErrors() {
		// Each field runs its checks in order and stops at the first failure, but all four blocks
		// run, so every visible field shows its own error in one pass.
		boolean mailFlag = false;
		if (txtInpMail.getVisibility() == View.VISIBLE) {

			String userEmail = txtInpMail.getEditText().getText().toString().trim();

			if (TextInputValidator.isEmpty(userEmail)) {
				showTextInputError(txtInpMail, getString(R.string.empty_field));
				mailFlag = true;
			}
			if (!mailFlag && TextInputValidator.hasSpaces(userEmail)) {
				showTextInputError(txtInpMail, getString(R.string.has_spaces));
				mailFlag = true;
			}
			if (!mailFlag && userEmail.length() < MIN_MAIL_SIZE) {
				showTextInputError(txtInpMail, getString(R.string.too_short)); // Show e-mail short error
				mailFlag = true;
			}
			if (!mailFlag && !TextInputValidator.isValidEmail(userEmail)) {
				showTextInputError(txtInpMail, getString(R.string.register_emailfields_notvalid)); // not valid email format
				mailFlag = true;
			}
			if (!mailFlag && !TextInputValidator.isCorrectEmail(userEmail)) {
				// show error
				showTextInputError(txtInpMail, getString(R.string.register_emailfields_typo)); // typo
				mailFlag = true;
			}
		}

		boolean nameFlag = false;
		if (txtInpName.getVisibility() == View.VISIBLE) {

			String userName = txtInpName.getEditText().getText().toString().trim();

			if (TextInputValidator.isEmpty(userName)) { // show name empty error
				showTextInputError(txtInpName, getString(R.string.empty_field));
				nameFlag = true;
			}
			if (!nameFlag && TextInputValidator.hasSpaces(userName)) {
				showTextInputError(txtInpName, getString(R.string.has_spaces));
				nameFlag = true;
			}
			// A one-character name such as "A" fails here because MIN_NAME_SIZE is 2.
			if (!nameFlag && userName.length() < MIN_NAME_SIZE) {
				showTextInputError(txtInpName, getString(R.string.too_short));
				nameFlag = true;
			}
		}

		boolean passFlag = false;
		if (txtInpPass.getVisibility() == View.VISIBLE) {

			String userPass = txtInpPass.getEditText().getText().toString().trim();

			if (TextInputValidator.isEmpty(userPass)) {
				showTextInputError(txtInpPass, getString(R.string.empty_field));
				passFlag = true;
			}
			if (!passFlag && TextInputValidator.hasSpaces(userPass)) {
				showTextInputError(txtInpPass, getString(R.string.has_spaces));
				passFlag = true;
			}
			int passSize = userPass.length();
			if (!passFlag) {
				// A password shorter than MIN_PASS_SIZE fails, e.g. "abc" with a minimum of 4.
				if (passSize > 0 && passSize < MIN_PASS_SIZE) {
					showTextInputError(txtInpPass, getString(R.string.shortPassError));
					passFlag = true;
				}
			}
		}

		boolean codeFlag = false;
		if (txtInpCode.getVisibility() == View.VISIBLE) {
			String code = txtInpCode.getEditText().getText().toString().trim();

			if (TextInputValidator.isEmpty(code)) {
				showTextInputError(txtInpCode, getString(R.string.empty_field));
				codeFlag = true;
			}
			if (!codeFlag && TextInputValidator.hasSpaces(code)) {
				showTextInputError(txtInpCode, getString(R.string.has_spaces));
				codeFlag = true;
			}
			// The code must have exactly seven characters including the dash, so a pasted "ABCDEF"
			// without a dash is rejected.
			if (!codeFlag && code.length() != INV_CODE_SIZE + 1) {
				showTextInputError(txtInpCode, getString(R.string.code6_err_mssg));
				codeFlag = true;
			}
		}
		// No upper limits are checked here; those are handled by the text watchers.
		return mailFlag | nameFlag | passFlag | codeFlag;
	}

	public void showTextInputError(TextInputLayout inputLayout, String message) {
		// Error display is enabled before the message is set, and hideTextInputError clears the
		// message before disabling it, so each field toggles cleanly.
		inputLayout.setErrorEnabled(true);
		inputLayout.setError(message);
	}

	public void hideTextInputError(TextInputLayout inputLayout) {
		inputLayout.setError(null);
		inputLayout.setErrorEnabled(false);
	}

	/**
	 * Results are passed to the generated dispatcher, which calls getMyServer, showDeniedForPhone
	 * or showNeverAskForPhone.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LoginRegActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Called through the dispatcher, which runs it once READ_PHONE_STATE is granted; the reply
	 * goes to ServerInfoHandler.
	 */
	@NeedsPermission({Manifest.permission.READ_PHONE_STATE})
	void getMyServer() {
		progressLay.showLoading();
		String androidId = AppID.getAppID(getApplicationContext());
		requestParams = ParamsJuggler.juggleGetSrvrParams(androidId);
		KCHttpClient.firstGet(requestParams, new ServerInfoHandler(LoginRegActivity.this));
	}

	/**
	 * The first request shows the welcome wording and the note snackbar; after a denial it shows
	 * the denial wording only. The allow button resumes the system request through
	 * request.proceed().
	 */
	@OnShowRationale({Manifest.permission.READ_PHONE_STATE})
	void showRationaleForPhone(PermissionRequest request) {
		mRationaleNoteSnack = MySnackbar.getIndefiniteSnack(getApplicationContext(), coordinatorLayout,
								getString(R.string.rationale_phone_note),
								android.R.color.transparent);
		if (!phoneDenyWasClicked) {
			mRationaleNoteSnack.show();
		}
		String welcome = phoneDenyWasClicked ? getString(R.string.ooops) : getString(R.string.welcome);
		String rationaleTxt = phoneDenyWasClicked ? getString(R.string.denied_phone) : getString(R.string.rationale_phone);
		showPermissionMessage(welcome, rationaleTxt, getString(R.string.button_allow), v -> {
			showEmptyPage();
			request.proceed();
			if (mRationaleNoteSnack != null) mRationaleNoteSnack.dismiss();
		});
	}
	/**
	 * Setting the flag before requesting again means any rationale shown next uses the denial
	 * wording, so a denial loops back to another request instead of ending the flow.
	 */
	@OnPermissionDenied({Manifest.permission.READ_PHONE_STATE})
	void showDeniedForPhone() {
		phoneDenyWasClicked = true;
		LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(this);
	}
	/**
	 * The system will no longer prompt, so the only way forward is the app settings page; its
	 * result reruns checkConnAndFirstStart.
	 */
	@OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE})
	void showNeverAskForPhone() {

		showPermissionMessage(getString(R.string.ooops), getString(R.string.neverask_phone),
				getString(R.string.title_activity_settings), (v) -> {
					// go to app settings
					showEmptyPage();
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQ_CODE_NEVERASK_PERMISSIONS);
					MDToast.makeText(LoginRegActivity.this, getString(R.string.permission_neverask_toast),
							MDToast.LENGTH_LONG, 3);
		});
	}

	/**
	 * Rebuilds the form for the current mode after loading or error pages; ServerInfoHandler also
	 * calls it.
	 */
	final void showContentPage() {
		progressLay.showContent();
		switch (SELECTED_BUTTON) {
			case CHOOSE_REG_METHOD_SELECTED:
				showRegMethodChooser();
				break;
			case REGISTRATION_SELECTED:
				showSimpleReg();
				break;
			case USE_INVITE_SELECTED:
				showRegByInvite();
				break;
			case SIGN_IN_SELECTED:
				showSignIn();
				break;
			default:
				break;
		}
	}
	/**
	 * Used as a neutral state while permission or network work runs.
	 */
	private void showEmptyPage() {
		progressLay.showEmpty(null, "", "");
	}
	/**
	 * The permission pages reuse the error state with the app icon, so the button's listener
	 * decides the next step.
	 */
	private void showPermissionMessage(String title, String message, String btnText, View.OnClickListener listener) {
		progressLay.showError(R.drawable.kc_id, title, message, btnText, listener);
	}
	/**
	 * Prefixes the something_wrong text to the message; the button runs reTry.
	 */
	final void showCustomErrorPage(String message, String btnText, View.OnClickListener reTry) {
		String errMssg = getString(R.string.something_wrong) + "\n" + message;
		progressLay.showError(R.drawable.ghost, getString(R.string.ooops), errMssg, btnText, reTry);
	}
	public void showLoginRegistrationError(String message) {
		// The Back button returns to the form in the current mode, with typed text kept unless
		// that mode is the chooser.
		progressLay.showError(R.drawable.ghost, getString(R.string.ooops), message, getString(R.string.back), (v) -> showContentPage());
	}

	// hide keyboard
	public void hideKeyBoard() {
		View view = this.getCurrentFocus();
		// With no focused view there is no keyboard window to hide, so nothing happens.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Returns true only on SUCCESS; otherwise it shows a resolution dialog when the problem can be
	 * fixed by the user and returns false.
	 */
	final boolean checkPlayServices() {
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(LoginRegActivity.this);
		if (result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(LoginRegActivity.this, result,
						Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	// Method is called only if device does not have phone feature
	// Method gets approximate location (latitude and longitude) by IP
	private void getFreeGeoIp() {
		// Both failure handlers are empty, so a failed lookup leaves the stored location
		// unchanged.
		KCHttpClient.getFreeGeoIp( this, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
			}

			@Override
			public void onFailure(int statusCode,  Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
			}

			@Override
			public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) {
				// Read JSon response from server
				try {

					// These three values are not kept, but a missing key throws and skips the
					// save, so all five keys must be present for anything to be stored.
					response.getString("ip");
					String latitude =  response.getString("latitude");
					String longitude = response.getString("longitude");
					response.getString("country_name");
					response.getString("city");

					mAppPrefs.put("latitude", latitude);
					mAppPrefs.put("longitude", longitude);
					// Stored in epoch milliseconds as the time of this location fix.
					mAppPrefs.put("locationTime", System.currentTimeMillis());
				} catch (JSONException e) {
				}
			}
		});
	}

	private void backClick() {
		// While an error or permission page is shown, back does nothing, so the user must use that
		// page's button.
		if (progressLay.isErrorCurrentState()) {
			// Back is ignored while an error page is shown
			return;
		}
		// A child that came for settings goes back to the main screen instead of the chooser.
		if (intentChildWantSettings) {
			finish();
			startActivity(new Intent(LoginRegActivity.this, MainActivity.class));
		} else {
			// Inside any form, back returns to the chooser; from the chooser it closes the
			// activity.
			if (SELECTED_BUTTON > CHOOSE_REG_METHOD_SELECTED) {
				hideKeyBoard();
				showRegMethodChooser();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		backClick();
	}

	public void savePurchasedProducts() {
		// The key passed here comes from decodeK; ownership is recorded only after initialization,
		// in onBillingInitialized.
		billingP = new BillingProcessor(getApplicationContext(), decodeK(), new BillingProcessor.IBillingHandler() {
			@Override
			public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
			}
			@Override
			public void onPurchaseHistoryRestored() {

			}
			// called when some error occurred
			@Override
			public void onBillingError(int errorCode, @Nullable Throwable error) {
			}

			@Override
			public void onBillingInitialized() {
				billingP.loadOwnedPurchasesFromGoogle();
				// Stores whether the remove-ads product is owned, true or false.
				mAppPrefs.put("kcRmAdsPref", (billingP.isPurchased("mpm.remove.ads")) ? true : false);
			}

			private void consumeRemoveAdsPurchase(View view) {
				billingP.consumePurchase("mpm.remove.ads");
			}
		});
	}

	@Override
	public void onDestroy() {
		// Release the billing service connection
		if (billingP != null) {
			billingP.release();
		}
		super.onDestroy();
	}

}
