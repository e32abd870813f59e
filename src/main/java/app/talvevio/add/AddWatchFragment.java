/*
 * Collects a watch name and phone number and checks them, both while typing and when the
 * activity's button calls checkAndShowNextFragment. The country picker is linked to the phone
 * field, so the number it returns carries the plus sign and country code. Live checks only show an
 * error icon for text that is too long. The submit check rejects a full number outside 6 to 20
 * characters and an empty trimmed name. Only when both pass does it ask the activity for the
 * number-check screen.
 */
package app.talvevio.add;

import android.os.Bundle;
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

import app.talvevio.R;

import com.hbb20.CountryCodePicker;

public class AddWatchFragment extends AppCompatDialogFragment {
    private EditText mEditTextName;
    private EditText mEditTextPhone;
    private CountryCodePicker mCountryCodePicker;
    private ImageView mErrorPhoneImg;
    private ImageView mErrorNameImg;
    /**
     * The limits apply to different strings: the live check counts the raw phone field, while
     * submit counts the full number, including the plus sign and country code.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;
    private int MAX_NAME_SIZE = 30;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_watch, null);
        mEditTextName = view.findViewById(R.id.txtWatchName);
        mEditTextPhone = view.findViewById(R.id.txtWatchPhone);
        mCountryCodePicker = view.findViewById(R.id.ccp);
        mCountryCodePicker.registerCarrierNumberEditText( mEditTextPhone );
        mErrorPhoneImg = view.findViewById(R.id.errorPhone);
        mErrorNameImg = view.findViewById(R.id.errorName);

        // Done or Enter on the name field moves focus to the phone field. Returning false lets the
        // default editor handling run too.
        mEditTextName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                mEditTextPhone.requestFocus();
            }
            return false;
        });

        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, a 31-character name shows the icon, and trimming it to 30 hides it
                // again. This also clears an icon that a failed submit set.
                boolean wrongNameSize = s.length() > MAX_NAME_SIZE;
                mErrorNameImg.setVisibility( wrongNameSize ? View.VISIBLE : View.INVISIBLE );
            }
        });

        mEditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length over the maximum is flagged here, and a short number clears the
                // icon. The minimum is enforced only on submit.
                boolean wrongNumberSize = s.length() > MAX_PHONE_SIZE;
                mErrorPhoneImg.setVisibility( wrongNumberSize ? View.VISIBLE : View.INVISIBLE );
            }
        });

        return view;
    }

    public void checkAndShowNextFragment(){
        boolean shouldShowSnackAboutPhone = false;
        boolean shouldShowSnackAboutName = false;
        // For example, if the picker holds country code 44 and the field holds 7911123456, the
        // full number "+447911123456" is 13 characters, which is within 6 to 20 and passes.
        final String phone = mCountryCodePicker.getFullNumberWithPlus();
        if ( phone.length() < MIN_PHONE_SIZE || phone.length() > MAX_PHONE_SIZE) {
            shouldShowSnackAboutPhone = true;
            mErrorPhoneImg.setVisibility(View.VISIBLE);
        }
        final String name = mEditTextName.getText().toString().trim();
        // A name made only of spaces trims to empty and is rejected. The 30-character limit is not
        // checked here.
        if ( name.isEmpty() ) {
            shouldShowSnackAboutName = true;
            mErrorNameImg.setVisibility(View.VISIBLE);
        }

        // A phone error shows the snackbar and takes precedence. A name error alone shows only its
        // icon, with no snackbar. Navigation happens only when neither error was found.
        if( shouldShowSnackAboutPhone ){
            ( (AddDeviceActivity) getActivity() ).showSnackbar(
                    getString(R.string.incorrect_phone_format),
                    R.color.accent_red
            );
        } else if ( !shouldShowSnackAboutName ){
            ( (AddDeviceActivity) getActivity() ).showCheckNumberFragment( name, phone );
        }
    }

}
