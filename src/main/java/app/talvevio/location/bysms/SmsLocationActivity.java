/*
 * Screen for asking a family member's location by text message. The name extra goes into the
 * on-screen text when the screen is created. The click handler reads sid and oid from the same
 * launching intent each time it runs, then leaves choosing the recipient and sending to the
 * messaging app.
 */
package app.talvevio.location.bysms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.talvevio.LockActivity;
import app.talvevio.R;

/**
 * Getting a family member's location by SMS: opens the messaging app with the location request
 * (extras extraName, sid, oid)
 */
public class SmsLocationActivity extends LockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_location);
        TextView text = findViewById(R.id.sms_lctn_text);
        // A missing extraName is formatted as the text null.
        text.setText(getString(R.string.sms_location_text, getIntent().getStringExtra("extraName")));
    }

    public void onOpenSmsClick(View view) {
        // The bare smsto: scheme names no recipient, so the user picks one in the messaging app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // Both ids default to -1 when the launching intent lacks them, and -1 then goes into the
        // message text.
        intent.putExtra("sms_body", getString(R.string.sms_location_request,
                getIntent().getIntExtra("sid", -1), getIntent().getIntExtra("oid", -1)));
        // nothing opens where no messaging app is installed
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
