package com.android.billingclient.api;

/**
 * Test code only: hands the billing stand-in a purchase for the next purchase flow.
 */
public final class HandedPurchases {

    private HandedPurchases() {
    }

    public static void handNext(String productId, int purchaseState) {
        BillingClient.nextPurchase = new Purchase(productId, purchaseState, "token-" + productId);
    }

    public static boolean allAcknowledged() {
        for (Purchase purchase : BillingClient.purchases) {
            if (!purchase.isAcknowledged()) {
                return false;
            }
        }
        return !BillingClient.purchases.isEmpty();
    }

    public static void clear() {
        BillingClient.purchases.clear();
        BillingClient.nextPurchase = null;
    }
}
