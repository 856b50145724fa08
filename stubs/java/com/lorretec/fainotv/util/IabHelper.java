// Stand-in for the in-app billing helper (the store's billing service can't be reached here): it
// answers unpaid, so a purchase flow always reports a failure. It keeps an inventory of the
// purchases it knows of, which the inventory query returns and a consume removes.
package com.lorretec.fainotv.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    protected final Inventory inventory = new Inventory();

    public IabHelper(Context context) {
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                "Billing is not available: not paid"), null);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory"), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned = purchase != null && inventory.purchases.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, new IabResult(owned ? BILLING_RESPONSE_RESULT_OK
                : BILLING_RESPONSE_RESULT_ERROR, owned ? "Consumed" : "Item not owned"));
    }
}
