// Stand-in for the in-app billing library's SkuDetails (com.anjlab.android.iab.v3): a product's
// store listing.
package com.anjlab.android.iab.v3;

/**
 * Only the price text of the library's listing fields is kept.
 */
public class SkuDetails {

    /** The price as the store shows it; null when the store gave none. */
    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
