// Stand-in for the in-app billing library's TransactionDetails (com.anjlab.android.iab.v3): one
// purchase of an owned product.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {

    public final PurchaseInfo purchaseInfo;
    /**
     * Of the library's transaction fields, only these two are kept.
     */
    public final Date purchaseTime;

    TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
        this.purchaseTime = purchaseInfo.purchaseData.purchaseTime;
    }
}
