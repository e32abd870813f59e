/*
 * Runs the in-app purchase screen for removing ads through the anjlab BillingProcessor, which
 * onCreate builds with the key restored by decodeK. Purchases are refused until
 * onBillingInitialized sets readyToPurchase; that callback also reads ownership and appends store
 * prices to the button labels. Ownership is held in RM_ADS_PURCHASED_FLAG and copied to the
 * "kcRmAdsPref" preference by updateActivityUI, which each billing callback calls after changing
 * the flag. A finished purchase is also reported to the server by makeKcConfirm. onActivityResult
 * must pass results to the processor, and onDestroy releases it.
 */
package app.talvevio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;
import app.talvevio.tools.ColorUtils;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.tools.security.XORencryption;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends LockActivity implements BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate and released in onDestroy; it can start purchases only after
     * onBillingInitialized has run.
     */
    private BillingProcessor billingP;
    private ImportTrayPreferences mAppPrefs;
    /**
     * Whether the remove-ads product is owned; it is boxed but starts false, so it is never null.
     */
    private Boolean RM_ADS_PURCHASED_FLAG = false;

    private TextView removeAdsText;
    private TextView premiumText;
    private View rmAdsPurchasedView;
    /**
     * Set in onCreate from CryptUtils.genDevPayload; a null or empty value blocks the remove-ads
     * purchase in onClick.
     */
    private String developerPayload = "";
    /**
     * Only onBillingInitialized sets this, and until then onClick refuses to start a purchase.
     */
    private  boolean readyToPurchase = false;

    // Skips the 16-char prefix and swaps letter case to restore the license key
    private String decodeK(){
        // getBytes uses the platform default charset, and the loop changes only bytes in the ASCII
        // letter ranges, so digits and symbols pass through unchanged.
        byte toDecode[] = BuildConfig.RSA.substring(16).getBytes();
        for (int i =0;i< toDecode.length; i++) {
            if (toDecode[i]>64 && toDecode[i]<91) {
                // Uppercase A to Z (65 to 90) moves up by 32, for example 'K' at 75 becomes 107,
                // which is 'k'.
                toDecode[i] = (byte)(toDecode[i] -65+97);
            }else
            if (toDecode[i]>96 && toDecode[i]<123) {
                // Lowercase a to z (97 to 122) moves down by 32, for example 'k' at 107 becomes
                // 75, which is 'K'.
                toDecode[i] = (byte)(toDecode[i] -97+65);
            }
        }
        return new String(toDecode);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_billing );

        // Init shared pref
        mAppPrefs = new ImportTrayPreferences( this );

        // stat bar
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorUtils.getThemePrimaryDarkColor(this));
        }

        // Computed before the processor starts, so the value exists before the purchase button can
        // check it.
        developerPayload = CryptUtils.genDevPayload(this);

        // This activity is passed as the handler, so the iab callbacks below run on it.
        billingP = new BillingProcessor( this, decodeK(), this );
        billingP.initialize();

        removeAdsText = findViewById(R.id.removeAds);
        premiumText = findViewById(R.id.upgrade2Prem);
        rmAdsPurchasedView = findViewById(R.id.brnz_done);
    }

    /**
     * Chooses the action by view id; an id not listed here does nothing.
     */
    public void onClick(View v){

        switch (v.getId()){
            case R.id.btn_close_billing:
                finish();
                break;

            case R.id.btn_brnz:
                if(!readyToPurchase) {

                    Toast.makeText( BillingActivity.this,
                            "Purchasing Service is not ready ...",
                            Toast.LENGTH_SHORT ).show();

                    // Here return and break have the same effect, since both end the handler.
                    return;
                }

                if( developerPayload == null || developerPayload.equals("")) {
                    Toast.makeText( BillingActivity.this,
                            "PayLoad generation error...",
                            Toast.LENGTH_SHORT ).show();
                    break;
                }

                // The result comes back through onActivityResult, which passes it to billingP.
                billingP.purchase( BillingActivity.this, BuildConfig.RM_ADS_PRODUCT_ID );
                break;

            case R.id.btn_go_to_prem:

                // finish only marks this activity to close, so the intent below is still built and
                // started.
                finish();

                Intent openPremActivityIntent =
                        new Intent( BillingActivity.this, PremiumActivity.class);

                // Tells PremiumActivity where it was opened from, under the "iAmFrom" extra.
                openPremActivityIntent.putExtra("iAmFrom", 4);
                startActivity(openPremActivityIntent);

                break;
        }
    }

    private void updateActivityUI(){

        rmAdsPurchasedView.setVisibility( RM_ADS_PURCHASED_FLAG ? View.VISIBLE : View.GONE );

        // Written on every UI update, so a false flag also overwrites a stored true.
        mAppPrefs.put( "kcRmAdsPref", RM_ADS_PURCHASED_FLAG );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ){

        // handleActivityResult returns true when the result belongs to the billing flow; only
        // other results reach the superclass.
        if ( !billingP.handleActivityResult( requestCode, resultCode, data ))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a JSON record of the transaction, encrypts it with XORencryption and posts it through
     * KCHttpClient; no reply changes any state here.
     */
    private void makeKcConfirm(TransactionDetails txDetails){

        String productId = txDetails.purchaseInfo.purchaseData.productId;
        Long timestamp = txDetails.purchaseTime.getTime();

        StringEntity se = null;

        JSONObject purData = new JSONObject();
        try {
            purData.put("email", mAppPrefs.getString("email", ""));
            purData.put("id", AppID.getAppID(this));
            purData.put("orderid", txDetails.purchaseInfo.purchaseData.orderId);
            purData.put("purchasetime", timestamp);
            purData.put("purchasetoken", txDetails.purchaseInfo.purchaseData.purchaseToken);
            purData.put("productid", productId);
            purData.put("payload", "");

            purData.put("purchaseinfo", txDetails.purchaseInfo);

            // If building the JSON or the entity throws, se stays null and the post below is
            // skipped.
            se = new StringEntity( XORencryption.encryptPurReqParam( purData.toString()));

        } catch (JSONException e) {

            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        if( se != null ) {

            KCHttpClient.postPurData(this, se,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {

                                response.getInt("status");

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before onCreate assigned billingP.
        if (billingP != null) {
            billingP.release();
        }
        super.onDestroy();
    }

    ////// iab callbacks

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        // For any other product id this leaves the flag false and skips the branch below, so
        // neither the UI nor the preference is updated.
        RM_ADS_PURCHASED_FLAG = productId.equals(BuildConfig.RM_ADS_PRODUCT_ID);

        if( productId.equals(BuildConfig.RM_ADS_PRODUCT_ID) ) {

            RM_ADS_PURCHASED_FLAG = true;
            makeKcConfirm(details);
            updateActivityUI();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

        // Unlike onBillingInitialized, this only ever sets the flag and never clears it.
        if( billingP.isPurchased( BuildConfig.RM_ADS_PRODUCT_ID ) ) {

            RM_ADS_PURCHASED_FLAG = true;
            updateActivityUI();
        }
    }


    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {

        // Refreshes the processor's ownership data before isPurchased is read below.
        billingP.loadOwnedPurchasesFromGoogle();
        readyToPurchase = true;

        RM_ADS_PURCHASED_FLAG = billingP.isPurchased( BuildConfig.RM_ADS_PRODUCT_ID);
        updateActivityUI();

        // Prices are shown only while ads have not been removed; each label keeps its text and
        // gets the store price on a new line after it.
        if(!RM_ADS_PURCHASED_FLAG) {

            String rmPriceText = billingP.getPurchaseListingDetails( BuildConfig.RM_ADS_PRODUCT_ID).priceText;
            String prPriceText = billingP.getPurchaseListingDetails( BuildConfig.SKU_PRODUCT_LIFETIME).priceText;
            if( rmPriceText != null ) {
                String rmAdsBtnTxt = removeAdsText.getText().toString() + "\n" + rmPriceText;
                removeAdsText.setText(rmAdsBtnTxt);
            }
            if( prPriceText !=null) {
                String premBtnTxt = premiumText.getText().toString() + "\n" + prPriceText;
                premiumText.setText(premBtnTxt);
            }
        }
    }

    private void resetPurchases(View v){
        billingP.consumePurchase("kc.android.lifetime2");
        billingP.consumePurchase(BuildConfig.RM_ADS_PRODUCT_ID);
        rmAdsPurchasedView.setVisibility( View.GONE );
        mAppPrefs.put("kcRmAdsPref", false);
        mAppPrefs.put("accStatInfo", "0:null:null");
    }
}
