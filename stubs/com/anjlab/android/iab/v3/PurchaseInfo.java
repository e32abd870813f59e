// Stand-in for the in-app billing library's PurchaseInfo (com.anjlab.android.iab.v3): a purchase
// and the store's JSON response for it, which toString() gives.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    /**
     * Unlike the library, no signature is kept, and this JSON is built from the fields rather than
     * received from a store.
     */
    public final String responseData;
    public final PurchaseData purchaseData;

    PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", purchaseData.orderId);
            json.put("productId", purchaseData.productId);
            json.put("purchaseTime", purchaseData.purchaseTime.getTime());
            json.put("purchaseToken", purchaseData.purchaseToken);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.responseData = json.toString();
    }

    @Override
    public String toString() {
        return responseData;
    }
}
