/*
 * Shared logic for the phone-number steps of the first watch setup, where a subclass supplies the
 * title, the command type and the next screen. onCreateView builds two rows, each with a
 * country-code picker, a number field and an error icon, keeps the pickers and icons in arrays
 * indexed by row, and wires the add/remove and skip links. sendNumbersAndGo2NextStep is reached
 * through the subclass's public method once the view exists. It checks the visible rows, posts one
 * JSON command through KCHttpClient behind a progress dialog that cannot be cancelled, and moves
 * on only when the request succeeds.
 */
package app.talvevio.watchsetup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wizard step after the main number: one number, or two with the add/remove link, sent as a
 * watch command the way MainPhoneFragment sends the main number. The step can be skipped.
 */
abstract class PhoneNumbersFragment extends AppCompatDialogFragment {
    /**
     * Created for each send and dismissed in both the success and the failure callback, so the
     * screen stays blocked only while a request runs.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Index 0 is the first row and index 1 the second, in the same order as the ids table in
     * onCreateView. Both arrays are empty until that method has run.
     */
    private final CountryCodePicker[] mCcps = new CountryCodePicker[2];
    private final ImageView[] mErrorImgs = new ImageView[2];
    private View mSecondRow;
    /**
     * Both bounds apply to the full number with its plus sign and country code, so the plus and
     * the code digits count toward the length.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;

    /** @return the text above the numbers */
    abstract int getTitleId();

    /** @return the watch command type */
    abstract String getCommandType();

    /**
     * Called from two places: the skip link, which sends nothing, and the success callback after
     * the numbers are stored.
     */
    abstract void showNextStep(FirstSetupActivity activity);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_watch, null);
        ((TextView) rootView.findViewById(R.id.fragment_title)).setText(getTitleId());
        // One row per entry, in the order picker, number field, error icon; the loop reads them by
        // position.
        int[][] ids = {{R.id.ccp0, R.id.editTextPhone0, R.id.errorPhone0}, {R.id.ccp1, R.id.editTextPhone1, R.id.errorPhone1}};
        for (int i = 0; i < 2; i++) {
            final ImageView errorImg = rootView.findViewById(ids[i][2]);
            EditText editText = rootView.findViewById(ids[i][1]);
            mCcps[i] = rootView.findViewById(ids[i][0]);
            // Links the field to the picker so getFullNumberWithPlus can later join the chosen
            // country code with the typed digits.
            mCcps[i].registerCarrierNumberEditText(editText);
            mErrorImgs[i] = errorImg;
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Compares only the typed text with the upper bound, so the icon shows while
                // typing past 20 characters. Typing also hides an icon set by a failed send once
                // the text is 20 characters or fewer.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    errorImg.setVisibility(s.length() > MAX_PHONE_SIZE ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
        mSecondRow = rootView.findViewById(R.id.phoneRow1);
        final TextView addRemoveText = rootView.findViewById(R.id.addRemoveNumber);
        addRemoveText.setOnClickListener(v -> {
            // The link toggles the second row: if the row is hidden it is shown and the label
            // becomes remove, otherwise it is set to GONE so it takes no space.
            boolean add = mSecondRow.getVisibility() != View.VISIBLE;
            mSecondRow.setVisibility(add ? View.VISIBLE : View.GONE);
            addRemoveText.setText(add ? R.string.remove_number : R.string.add_number);
        });
        rootView.findViewById(R.id.skipText).setOnClickListener(v -> showNextStep((FirstSetupActivity) getActivity()));
        return rootView;
    }

    /**
     * Sends the shown numbers when each is 6 to 20 characters long with the country code, then goes
     * to the next step.
     */
    void sendNumbersAndGo2NextStep() {
        // A hidden second row is left out even if it still holds text, so only what the user sees
        // is sent.
        int rows = mSecondRow.getVisibility() == View.VISIBLE ? 2 : 1;
        JSONArray phones = new JSONArray();
        boolean ok = true;
        // Every row is checked before returning, so each bad row gets its own icon. For example, a
        // full number of +37212 has 6 characters and passes, while +3721 has 5 and fails.
        for (int i = 0; i < rows; i++) {
            String number = mCcps[i].getFullNumberWithPlus();
            if (number.length() < MIN_PHONE_SIZE || number.length() > MAX_PHONE_SIZE) {
                mErrorImgs[i].setVisibility(View.VISIBLE);
                ok = false;
            }
            // Invalid numbers are added too, but the array is thrown away when any check failed.
            phones.put(number);
        }
        if (!ok) {
            return;
        }
        final FirstSetupActivity activity = (FirstSetupActivity) getActivity();
        StringEntity data;
        try {
            JSONObject json = new JSONObject();
            json.put("key", activity.getWatchKey());
            json.put("type", getCommandType());
            // 15 * 60 = 900, sent with the command type and the key of the watch being set up.
            json.put("timeout", 15 * 60);
            json.put("params", new JSONObject().put("phones", phones));
            data = new StringEntity(json.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // A failure to build the body is only printed, with no dialog and no message, and the
            // step stays where it is.
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(getString(R.string.watch_setup));
        // Not cancellable, so the user cannot leave the step or send twice while the request is
        // pending.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        KCHttpClient.postWatchCmd(activity, data, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mProgressDialog.dismiss();
                // The step advances only here. On failure the user stays on this step with the
                // entered numbers and can send again.
                showNextStep(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgressDialog.dismiss();
                // The snackbar shows the HTTP status code and the error message in red.
                activity.showSnackbar(activity.getString(R.string.error) + " ¯\\_(ツ)_/¯\n" + statusCode + ", "
                        + error.getMessage(), R.color.accent_red);
            }
        });
    }
}
