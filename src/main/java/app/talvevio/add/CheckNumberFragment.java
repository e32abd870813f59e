/*
 * Confirms a watch's phone number, registers the watch with a server, then hands an SMS setup
 * message for the watch to the host activity. The arguments supply the watch name and phone, and
 * the user may edit the password kept in a field. When the host calls
 * checkConfirmAndShowNextFragment with the checkbox ticked, startWatchReg posts encrypted JSON. A
 * reply with status 1, a port other than -1 and a non-empty key stores the port and builds the SMS
 * intent in startSmsIntent. sendSms2Watch sends the commands directly instead, chaining a second
 * SMS from its sent-status receiver.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.SmsManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNumberFragment extends AppCompatDialogFragment {

    private AppCompatCheckBox mConfirmCheckBox;
    private TextView mAboutSmsText;
    private ProgressDialog mProgressDialog;

    /**
     * Set from whether the password is still its initial value. When true, startSmsIntent appends
     * two extra command blocks, and sendSms2Watch sends a second SMS before clearing it.
     */
    private boolean NEED_EXTRA_COMMANDS = true;
    /**
     * Replaced by the watch's name and phone whenever the fragment has arguments. The phone is
     * also the SMS recipient and sets the length of the highlighted span.
     */
    private String WATCH_NAME = "defaultWatchName812#";
    private String WATCH_PHONE = "defaultWatchPhone812#";
    private String WATCH_PASSWORD = "123456";
    /**
     * Host and port written into every SMS command block. The port is replaced by the one returned
     * from a successful registration.
     */
    private String WATCH_SERVER_IP = "203.0.113.41";
    private String WATCH_SERVER_PORT = "2033";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getArguments() != null) {
            WATCH_NAME = getArguments().getString("watchName");
            WATCH_PHONE = getArguments().getString("watchPhone");
        }

        View v = inflater.inflate(R.layout.fragment_check_watch_phone, null);

        mConfirmCheckBox = v.findViewById(R.id.checkBoxConfirm);
        mAboutSmsText = v.findViewById(R.id.fragment_title);

        String aboutSmsText = String.format(getString(R.string.add_watch_about_sms), WATCH_PHONE);
        // Highlights the phone number, taking it to start at the first '+' in the formatted text.
        // For example, with '+' at index 8 and a 12-character phone, characters 8 to 19 get the
        // span. The span end must stay within the text.
        int plusIndex = aboutSmsText.indexOf("+");
        if(plusIndex != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(aboutSmsText);
            final
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Tapping the highlighted number pops the back stack, returning to the
                    // previous fragment.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            };
            builder.setSpan(clickableSpan, plusIndex, plusIndex + WATCH_PHONE.length(), 0);
            // Without LinkMovementMethod the ClickableSpan receives no taps.
            mAboutSmsText.setMovementMethod(LinkMovementMethod.getInstance());
            mAboutSmsText.setText(builder, TextView.BufferType.SPANNABLE);
        } else
            mAboutSmsText.setText(aboutSmsText);

        TextView changeWatchPasswordText = v.findViewById(R.id.change_watch_pass);
        // Opens an edit dialog prefilled with the current password, with the cursor placed after
        // the last character.
        changeWatchPasswordText.setOnClickListener(view -> {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                    R.style.MyAlertDialogSttngs);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
            alertDialogBuilder.setTitle(getString(R.string.change_watch_pass));

            final EditText editText = dialogView.findViewById(R.id.dialogEditText);
            editText.setHint(getString(R.string.watch_password));
            editText.setText(WATCH_PASSWORD);
            editText.setSelection(editText.getText().length());

            alertDialogBuilder.setView(dialogView);

            alertDialogBuilder.setPositiveButton(R.string.saveButton, (dialogInterface, which) -> {
                String s = editText.getText().toString();
                // Blank input keeps the previous password. Otherwise the untrimmed text is stored,
                // so surrounding spaces become part of every SMS command.
                if(!s.trim().equals(""))
                    WATCH_PASSWORD = s;
            });

            alertDialogBuilder.show();
        });

        return v;
    }

    /**
     * Called by the host to move on. With the box ticked it starts registration; otherwise it
     * pulses the checkbox. The keyframes 1, 0.9, 1 are symmetric, so the reversed play gives the
     * same 400 ms shrink and regrow.
     */
    public void checkConfirmAndShowNextFragment() {

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mConfirmCheckBox,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1f));
        animator.setDuration(400);

        if(mConfirmCheckBox.isChecked()) {
            startWatchReg();
        } else {
            animator.reverse();
            animator.start();
        }
    }

    /**
     * Each call builds a new dialog and overwrites the field, so hideProgressDialog dismisses only
     * the most recent one. The dialog cannot be cancelled by the user.
     */
    private void showProgressDialog(String theMessage) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(theMessage);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Builds the registration request from the stored email and ids, the device id, the watch
     * phone and name, the current zone offset and the three-letter language code. It then encrypts
     * the JSON text and posts it.
     */
    private void startWatchReg() {
        showProgressDialog(getString(R.string.generating_sms));
        StringEntity se = null;
        JSONObject json = new JSONObject();
        ImportTrayPreferences prefs = new ImportTrayPreferences(getActivity());
        /**make a properly formatted time zone**/
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ", Locale.getDefault());
        String tz = sdf.format(System.currentTimeMillis());
        try {
            json.put("email", prefs.getString("email", ""));
            // Missing preferences fall back to an empty email and ids of -1, which are sent as
            // they are.
            json.put("sid", prefs.getInt("sid", -1));
            json.put("oid", prefs.getInt("oid", -1));
            json.put("imei", AppID.getAppID(getActivity()));
            json.put("phone", WATCH_PHONE);
            json.put("name", WATCH_NAME);
            json.put("tz", tz);
            json.put("lang", Locale.getDefault().getISO3Language());
            // The whole JSON text is encrypted before it is wrapped as the body. If building it
            // throws, se stays null and no request is made.
            se = new StringEntity(XORencryption.encryptPurReqParam(json.toString()));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(se != null) {
            KCHttpClient.postAddWatchData(getActivity(), "https://go.tracker-service.example/user/adddevice2", se, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideProgressDialog();
                    // status stays -1 when the field is missing. Any value other than 0 or 1 only
                    // dismisses the dialog, with no message.
                    int status = -1;
                    try {
                        status = response.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(status == 0) {//error
                        String t = "¯\\_(ツ)_/¯ " + getString(R.string.registration_error_message) + "\n" + getString(R.string.add_watch_failed);
                        ((AddDeviceActivity) getActivity()).showSnackbar(t, R.color.accent_red);
                    } else if(status == 1) {//success
                        int port;
                        String apikey;
                        try {
                            // A missing port or apikey throws here and is reported with the
                            // exception's message.
                            port = response.getInt("port");
                            apikey = response.getString("apikey");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String t = getString(R.string.error) + " " + e.getMessage();
                            ((AddDeviceActivity) getActivity()).showSnackbar(t, R.color.accent_red);
                            return;
                        }

                        // The key is only checked, never kept. The port becomes the value written
                        // into the SMS commands.
                        if(port != -1 && !apikey.equals("")) {
                            WATCH_SERVER_PORT = port + "";
                            startSmsIntent();
                            return;
                        }

                        String t = getString(R.string.error) + " incorrect PORT or APIKEY";
                        ((AddDeviceActivity) getActivity()).showSnackbar(t, R.color.accent_red);
                    }
                }

                // Two failure overloads cover JSON and plain-text error bodies. Both dismiss the
                // dialog and show the status code with the exception message.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    hideProgressDialog();
                    String t = getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + statusCode + ", " + throwable.getMessage();
                    ((AddDeviceActivity) getActivity()).showSnackbar(t, R.color.accent_red);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    hideProgressDialog();
                    String s = getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + statusCode + ", " + t.getMessage();
                    ((AddDeviceActivity) getActivity()).showSnackbar(s, R.color.accent_red);
                }
            });
        }
    }

    /**
     * Builds a compose intent addressed to the watch and passes it to the host activity instead of
     * sending. The body holds one block per password, in the form pw,password,ip,host,port#.
     */
    private void startSmsIntent() {
        // create SPECIAL intent
        Uri smsUri = Uri.parse("smsto:" + WATCH_PHONE);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);

        String smsBody = "pw," + WATCH_PASSWORD + ",ip," + WATCH_SERVER_IP + ","
                + WATCH_SERVER_PORT + "#";
        // With a changed password the body is a single block. With the initial password, two more
        // blocks follow, each using one of the fixed codes.
        NEED_EXTRA_COMMANDS = WATCH_PASSWORD.equals("123456");

        if(NEED_EXTRA_COMMANDS) {
            smsBody += "pw,523681,ip," + WATCH_SERVER_IP + "," + WATCH_SERVER_PORT + "#";
            smsBody += "pw,489789,ip," + WATCH_SERVER_IP + "," + WATCH_SERVER_PORT + "#";
        }
        // sms_body is the extra that SMS apps read to prefill the message text.
        smsIntent.putExtra("sms_body", smsBody);

        ((AddDeviceActivity)getActivity()).startSmsIntentActivity(smsIntent);
    }

    /** Sends the setup SMS to the watch directly through SmsManager **/
    private void sendSms2Watch() {
        // Only the block for the current password goes out first. The block with the first fixed
        // code follows from the receiver once the first send reports success.
        showProgressDialog(getString(R.string.sms_sending_message));

        String smsBody = "pw," + WATCH_PASSWORD + ",ip," + WATCH_SERVER_IP + ","
                + WATCH_SERVER_PORT + "#";
        NEED_EXTRA_COMMANDS = WATCH_PASSWORD.equals("123456");

        /**REGISTER REC EVENT concerning SENT sms event**/
        String SENT = "SMS_SENT";

        // Request code 0 with the same action yields one shared PendingIntent, so both sends
        // report to the single receiver below.
        PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(SENT), 0);
        getActivity().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The sent status arrives as the broadcast's result code. Result codes not handled
                // here only unregister the receiver.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Clearing the flag before the second send makes its success take the else
                        // branch, so at most two messages go out.
                        if (NEED_EXTRA_COMMANDS) {
                            NEED_EXTRA_COMMANDS = false;
                            String smsBody = "pw,523681," + "ip," + WATCH_SERVER_IP + "," + WATCH_SERVER_PORT + "#";
                            SmsManager.getDefault().sendTextMessage(WATCH_PHONE, null, smsBody, sentPI, null);
                            // stay registered for the result of the second SMS
                            return;
                        } else {
                            hideProgressDialog();
                            ((AddDeviceActivity) getActivity()).showWaitingFragmentAndSaveTime();
                        }
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + "Generic failure", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + "Radio off", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + "Null PDU", R.color.accent_red);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        hideProgressDialog();
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + getString(R.string.connection_error), R.color.accent_red);
                        break;
                }

                // Reached after every handled outcome except the chained send, which returns early
                // so the receiver keeps listening for the second result.
                getActivity().unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(android.Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " ¯\\_(ツ)_/¯\n" + "SEND_SMS permission is not granted", R.color.accent_red);
        } else {
            // From API 23, SEND_SMS must be granted at runtime. Below that, the send goes ahead
            // directly.
            SmsManager.getDefault().sendTextMessage(WATCH_PHONE, null, smsBody, sentPI, null);
        }

    }
}
