/*
 * Each factory inflates one layout into a new BottomSheetDialog and wires its buttons. The privacy
 * sheet also writes the consent preference, while the watch-id sheet leaves every action to the
 * listeners passed in.
 */
package app.talvevio.ui;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;

import app.talvevio.R;
import app.talvevio.prefs.SharedPrefsHelper;

/**
 * Bottom sheets built from layouts; the caller shows them.
 */
public class MyBottomDialogs {

	/**
	 * The privacy policy sheet with a link to the full text.
	 *
	 * @param askConsent true: the button accepts the policy and records the consent;
	 *                   false: the sheet is only for reading and the button closes it
	 */
	public static BottomSheetDialog getPrivacyPolicyDialog(Activity activity, boolean askConsent) {
		final BottomSheetDialog dialog = new BottomSheetDialog(activity);
		dialog.setContentView(R.layout.dialog_privacy_policy);
		// The button can only be found after setContentView; before that, findViewById returns
		// null.
		Button button = dialog.findViewById(R.id.policy_accept);
		button.setText(askConsent ? R.string.policy_accept : R.string.okButton);
		// The lambda reads askConsent and dialog, so both must stay effectively final.
		button.setOnClickListener(v -> {
			if (askConsent) {
				// Consent is recorded only in consent mode, and always before the sheet is
				// dismissed.
				SharedPrefsHelper.setPolicyConsentPref(activity, true);
			}
			dialog.dismiss();
		});
		return dialog;
	}

	/** The sheet for a scanned code that is no watch ID: try again, or back */
	public static BottomSheetDialog getWatchIdErrorDialog(Activity activity, View.OnClickListener onRetry,
			View.OnClickListener onBack) {
		BottomSheetDialog dialog = new BottomSheetDialog(activity);
		dialog.setContentView(R.layout.dialog_watch_id_error);
		// Neither listener is wrapped to dismiss the sheet, so closing it is up to onRetry and
		// onBack.
		dialog.findViewById(R.id.watch_id_retry).setOnClickListener(onRetry);
		dialog.findViewById(R.id.watch_id_back).setOnClickListener(onBack);
		return dialog;
	}
}
