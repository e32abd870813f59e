package app.talvevio.blackbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.talvevio.LockActivity;
import app.talvevio.R;
import app.talvevio.premium.PremiumActivity;

/**
 * Tells about the black box once (MainActivity keeps pref whatsNewShow) and leads to premium
 */
public class BboxPromoActivity extends LockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbox_promo);
    }

    public void onPremiumClick(View view) {
        startActivity(new Intent(this, PremiumActivity.class));
        finish();
    }

    public void onNotNowClick(View view) {
        finish();
    }
}
