package app.talvevio.add;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.ColorUtils;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

/**
 * Dialog step where a watch ID is typed or scanned; a valid ID, or none via the "can't find code"
 * link, is passed to AddDeviceActivity's check-number step.
 */
public class WatchIdFragment extends AppCompatDialogFragment {
    private int IMEI_CORRECT_LENGTH = 15;
    private String QR_HELP_SHOWED_PREF = "qrHelpShowed";
    private EditText mEditTextImei;
    private ImageView mErrorImeiImg, mScanImeiImg;
    private TextView mCantFindCode;

    private String WATCH_PHONE = "";
    private String WATCH_NAME = "";
    private ImportTrayPreferences mAppPrefs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_add_watch_with_id, null);

        if (getArguments() != null) {
            WATCH_PHONE = getArguments().getString("watchPhone", "");
            WATCH_NAME = getArguments().getString("watchName", "");
        }

        mAppPrefs = new ImportTrayPreferences(getContext());
        mEditTextImei = layout.findViewById(R.id.txtWatchImei);
        mErrorImeiImg = layout.findViewById(R.id.errorImei);
        mScanImeiImg = layout.findViewById(R.id.scanQrImage);
        mCantFindCode = layout.findViewById(R.id.text_cant_find_code);

        // Without a camera the scan icon is hidden and the QR hint is never scheduled.
        final boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!hasCamera)
            mScanImeiImg.setVisibility(View.GONE);
        else {
            mScanImeiImg.setOnClickListener(view -> onQrScanClicked());
            if (!mAppPrefs.getBoolean(QR_HELP_SHOWED_PREF, false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment that has left its activity shows no hint.
                        if (!isAdded()) {
                            return;
                        }
                        // The flag is stored before the hint is drawn, so the hint is shown once
                        // even if the user dismisses it without tapping.
                        mAppPrefs.put(QR_HELP_SHOWED_PREF, true);
                        TapTargetView.showFor(getActivity(),
                                TapTarget.forView(mScanImeiImg, getString(R.string.scan_qr_code), getString(R.string.qr_scan_button))
                                        .outerCircleColor(ColorUtils.getOuterCircleColor())
                                        .targetCircleColor(ColorUtils.getTargetCircleColor())
                                        .titleTextSize(20)
                                        .titleTextColor(android.R.color.white)
                                        .descriptionTextSize(16)
                                        .descriptionTextColor(android.R.color.white)
                                        .textTypeface(Typeface.SANS_SERIF)
                                        .drawShadow(true)
                                        .cancelable(true)
                                        .tintTarget(false)
                                        .transparentTarget(true)
                                        .targetRadius(27),

                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView view) {
                                        super.onTargetClick(view);
                                        // Tapping the highlighted target starts the same scan flow
                                        // as the icon itself.
                                        onQrScanClicked();
                                    }
                                }
                        );
                    }
                }, 700);
            }
        }

        mEditTextImei.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE)
                mEditTextImei.requestFocus();
            // Returning false lets the default editor action run as well.
            return false;
        });

        mEditTextImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only over-long input is flagged while typing; too-short or non-digit input is
                // caught in checkAndShowNextFragment.
                boolean inputError = sequence.length() > IMEI_CORRECT_LENGTH;
                mErrorImeiImg.setVisibility(inputError ? View.VISIBLE : View.INVISIBLE);
                // The error icon takes the scan icon's place, so scanning is unavailable while
                // input is over 15 characters, and always without a camera.
                mScanImeiImg.setVisibility(inputError || !hasCamera ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Skipping goes to the next step with an empty watch ID.
        mCantFindCode.setOnClickListener(view -> ((AddDeviceActivity) getActivity()).showCheckNumberFragment("", "", WATCH_NAME, WATCH_PHONE));

        return layout;
    }

    public void onQrScanClicked() {
        AddDeviceActivityPermissionsDispatcher.showWatchIdScanFragmentWithPermissionCheck((AddDeviceActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new scan result replaces the field once and is then used up; the scanner clears it on
        // open, so an unsuccessful scan, or none, leaves what the field holds.
        String scanResult = ((AddDeviceActivity) getActivity()).getCodeScanResult();
        if (!scanResult.isEmpty()) {
            mEditTextImei.setText(scanResult);
            // Cursor goes to the end of the inserted text.
            mEditTextImei.setSelection(scanResult.length());
            ((AddDeviceActivity) getActivity()).setCodeScanResult("");
        }
    }

    public void checkAndShowNextFragment() {
        String watchId = mEditTextImei.getText().toString().trim();
        boolean error = false;

        // A watch ID is accepted as either 10 or 15 digits
        if ((watchId.length() != 10 && watchId.length() != IMEI_CORRECT_LENGTH) || !watchId.matches("[0-9]+")) {
            error = true;
            mErrorImeiImg.setVisibility(View.VISIBLE);
            mScanImeiImg.setVisibility(View.GONE);
        }

        if (error)
            ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.incorrect_imei_format), R.color.accent_red);
        else
            ((AddDeviceActivity) getActivity()).showCheckNumberFragment(watchId, "", WATCH_NAME, WATCH_PHONE);
    }
}
