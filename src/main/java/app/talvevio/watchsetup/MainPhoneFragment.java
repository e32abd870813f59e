/*
 * Runs the wizard step that asks for the main phone number, joining a country code picker to a
 * text field. A tap on the host's button calls setupMainAndGo2NextStep, which checks the number's
 * length and posts a "main_number" command for the watch key through KCHttpClient. On success,
 * after one second, it opens MainActivity on the watch's settings and finishes the host. On
 * failure it shows an error snackbar. It casts its activity to FirstSetupActivity, so it must be
 * hosted there.
 */
package app.talvevio.watchsetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;

import java.io.UnsupportedEncodingException;

public class MainPhoneFragment extends android.support.v7.app.AppCompatDialogFragment {
    private android.app.ProgressDialog mProgressDialog;
    private TextView mFragmentTitleText;
    private View mAddRemoveNumberView;
    private TextView mSkipText;
    private com.hbb20.CountryCodePicker mCcp0;
    private android.widget.EditText mEditText0;
    private android.widget.ImageView mErrorPhone0;
    /**
     * Both limits apply to the full number with plus and country code; for example "+4912345" has
     * length 8 and passes.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_watch, null);
        mFragmentTitleText = rootView.findViewById(R.id.fragment_title);
        mFragmentTitleText.setText(getString(app.talvevio.R.string.about_parent_phone));
        mAddRemoveNumberView = rootView.findViewById(R.id.addRemoveNumber);
        // This step takes a single number, so the add and remove control is hidden and does not
        // respond to taps.
        mAddRemoveNumberView.setClickable(false);
        mAddRemoveNumberView.setVisibility(View.INVISIBLE);
        mSkipText = rootView.findViewById(R.id.skipText);
        mEditText0 = rootView.findViewById(R.id.editTextPhone0);
        mErrorPhone0 = rootView.findViewById(R.id.errorPhone0);
        mCcp0 = rootView.findViewById(R.id.ccp0);
        // Once registered, the picker's getFullNumberWithPlus combines the selected country code
        // with the typed digits.
        mCcp0.registerCarrierNumberEditText(mEditText0);
        mEditText0.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The live check covers only the upper limit and counts the typed text alone,
                // without the code. For example, 21 characters show the icon, and going back to 20
                // hides it, which also clears an icon set by checkFields.
                boolean maxSizeViolated = s.length() > MAX_PHONE_SIZE;
                mErrorPhone0.setVisibility(maxSizeViolated ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            }
        });
        mSkipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity) getActivity()).showSosPhoneFragment();
            }
        });
        // An invisible view receives no touches, so the skip listener above only acts if the view
        // is shown again.
        mSkipText.setVisibility(View.INVISIBLE);
        return rootView;
    }

    private void showProgressDialog(String message) {
        mProgressDialog = new android.app.ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(app.talvevio.R.string.please_wait));
        mProgressDialog.setMessage(message);
        // A dialog that cannot be cancelled keeps the user on this step until a response handler
        // dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public boolean checkFields() {
        String number = mCcp0.getFullNumberWithPlus();
        // For example, code "+1" with digits "123" gives "+1123", length 5, which is below 6 and
        // shows the error icon.
        if (number.length() >= MIN_PHONE_SIZE && number.length() <= MAX_PHONE_SIZE) {
            return true;
        }
        mErrorPhone0.setVisibility(android.view.View.VISIBLE);
        return false;
    }

    public void setupMainAndGo2NextStep() {
        if (checkFields()) {
            // The body is {"key": watch key, "type": "main_number", "timeout": 900, "params":
            // {"phone": full number}}; 15 * 60 evaluates to 900.
            org.json.JSONObject json = new org.json.JSONObject();
            String watchKey = ((FirstSetupActivity) getActivity()).getWatchKey();
            org.apache.http.entity.StringEntity data;
            try {
                json.put("key", watchKey);
                json.put("type", "main_number");
                json.put("timeout", 15 * 60);
                json.put("params", new org.json.JSONObject().put("phone", mCcp0.getFullNumberWithPlus()));
                data = new org.apache.http.entity.StringEntity(json.toString());
            } catch (org.json.JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                // A failure while building the body returns before the progress dialog appears, so
                // no dialog stays open.
                return;
            }
            showProgressDialog(getString(app.talvevio.R.string.watch_setup));
            KCHttpClient.postWatchCmd(getActivity(), data, new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    // Waits 1000 ms, then opens MainActivity on this watch's settings by sid and
                    // oid. The host activity is finished, so a successful main number ends the
                    // wizard here instead of continuing to the SOS step. A fragment that left its
                    // activity in the meantime does nothing.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgressDialog();
                            Intent intent = new Intent(getActivity(), app.talvevio.MainActivity.class);
                            intent.putExtra("back", true);
                            intent.putExtra("openWatchSets", true);
                            intent.putExtra("sid", ((FirstSetupActivity) getActivity()).getWatchSid());
                            intent.putExtra("oid", ((FirstSetupActivity) getActivity()).getWatchOid());
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    // Responses can arrive after the fragment has left its activity, when
                    // getString and getActivity would fail, so a detached fragment ignores them.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgressDialog();
                    // For example, a 500 response adds "500, " and the error's message on a new
                    // line after the shrug; a null message appears as "null".
                    String errorMessage = getString(app.talvevio.R.string.error) + " ¯\\_(ツ)_/¯\n" + statusCode + ", " + error.getMessage();
                    ((FirstSetupActivity) getActivity()).showSnackbar(errorMessage, app.talvevio.R.color.accent_red);
                }
            });
        }
    }
}
