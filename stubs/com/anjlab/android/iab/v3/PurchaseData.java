// Stand-in for the in-app billing library's PurchaseData (com.anjlab.android.iab.v3): the fields
// of a purchase.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {

    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseTime;

    /**
     * Keeps four of the library's purchase fields, with no purchase state, payload or package
     * name.
     */
    PurchaseData(String productId, String orderId, String purchaseToken, Date purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }
}
