// Stand-in for the in-app billing library's BillingProcessor (com.anjlab.android.iab.v3): there is
// no store here, so billing answers unpaid: nothing can be bought and nothing is owned. Only a
// test's own call to markPurchased() makes a product owned (until consumed or cleared).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingProcessor {

    /** Store response code: billing is unavailable. */
    private static final int BILLING_UNAVAILABLE = 3;

    /** Products marked bought by tests, by product id (one-time products and subscriptions alike). */
    private static final Map<String, TransactionDetails> sOwned = new ConcurrentHashMap<>();

    private final IBillingHandler mEventHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mInitializing;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** Binds at once, as the library's public constructor does: initialization is reported. */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        mEventHandler = handler;
        initialize();
    }

    /**
     * For tests only: makes a product owned, with fresh transaction details, as if it had been
     * bought. App code must never call this.
     */
    public static void markPurchased(String productId) {
        PurchaseData data = new PurchaseData(productId, "TEST." + UUID.randomUUID(),
                UUID.randomUUID().toString(), new Date());
        sOwned.put(productId, new TransactionDetails(new PurchaseInfo(data)));
    }

    /** For tests only: forgets every product marked by {@link #markPurchased(String)}. */
    public static void clearPurchases() {
        sOwned.clear();
    }

    /** Reports onBillingInitialized on the main looper, once. */
    public void initialize() {
        if (!mInitializing) {
            mInitializing = true;
            mMainHandler.post(mEventHandler::onBillingInitialized);
        }
    }

    public boolean purchase(Activity activity, String productId) {
        return purchase(activity, productId, null);
    }

    public boolean purchase(Activity activity, String productId, String developerPayload) {
        return buy(productId);
    }

    public boolean subscribe(Activity activity, String productId, String developerPayload) {
        return buy(productId);
    }

    /**
     * An owned product is reported purchased; anything else gets a billing-unavailable error.
     * Both are reported on the main looper.
     */
    private boolean buy(final String productId) {
        // Unlike the library, which opens the store's purchase screen, this only succeeds for a
        // product already marked owned, and it ignores the activity and developer payload.
        final TransactionDetails details = productId != null ? sOwned.get(productId) : null;
        if (details == null) {
            mMainHandler.post(() -> mEventHandler.onBillingError(BILLING_UNAVAILABLE, null));
            return false;
        }
        mMainHandler.post(() -> mEventHandler.onProductPurchased(productId, details));
        return true;
    }

    public boolean isPurchased(String productId) {
        return productId != null && sOwned.containsKey(productId);
    }

    /**
     * Subscriptions and one-time products share the same owned map here, while the library caches
     * them separately.
     */
    public boolean isSubscribed(String productId) {
        return isPurchased(productId);
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return productId != null ? sOwned.get(productId) : null;
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return getPurchaseTransactionDetails(productId);
    }

    /** @return details without a price: no store gives one */
    public SkuDetails getPurchaseListingDetails(String productId) {
        return new SkuDetails(null);
    }

    /** @return details without a price: no store gives one */
    public SkuDetails getSubscriptionListingDetails(String productId) {
        return new SkuDetails(null);
    }

    /** @return false: there is no store to ask, and the owned products stay as they are */
    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    /** @return true if the product was owned; it is not owned afterwards */
    public boolean consumePurchase(String productId) {
        return productId != null && sOwned.remove(productId) != null;
    }

    /** Drops the callbacks not yet delivered. */
    public void release() {
        // The library's release also unbinds the billing service; this only drops pending
        // callbacks.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /** @return false: no purchase screen is ever started, so no result is billing's */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
