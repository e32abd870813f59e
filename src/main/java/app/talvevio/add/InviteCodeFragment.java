package app.talvevio.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server for an invitation code for a parent or a child and shows it as XXX-XXX with a
 * share button. The invited person joins with this code on the sign-in screen.
 */
public class InviteCodeFragment extends AppCompatDialogFragment {
    private TextView mCodeText;
    private View mShareButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isParent = getArguments() != null && getArguments().getBoolean("isParent");
        View v = inflater.inflate(R.layout.fragment_invite_code, null);
        mCodeText = v.findViewById(R.id.inviteCodeText);
        mShareButton = v.findViewById(R.id.shareCodeButton);
        mShareButton.setVisibility(View.GONE);

        RequestParams params = new RequestParams();
        params.put("token", new ImportTrayPreferences(getActivity()).getString("token", ""));
        params.put("isparent", isParent ? "1" : "0");
        KCHttpClient.get(getActivity(), "/invite", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String code = response.optInt("status", -1) == 1 ? response.optString("code", "") : "";
                if (code.isEmpty()) {
                    showError(R.string.invite_code_error);
                } else {
                    showCode(code.length() > 3 ? code.substring(0, 3) + "-" + code.substring(3) : code);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(R.string.connection_error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                showError(R.string.connection_error);
            }
        });
        return v;
    }

    private void showError(int stringId) {
        if (isAdded()) {
            mCodeText.setText(stringId);
        }
    }

    private void showCode(final String code) {
        if (!isAdded()) {
            return;
        }
        mCodeText.setText(code);
        mShareButton.setVisibility(View.VISIBLE);
        mShareButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_share_text, getString(R.string.app_name), code));
            startActivity(Intent.createChooser(intent, getString(R.string.share_invite_code)));
        });
    }
}
