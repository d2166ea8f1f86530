/*
 * Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * this app calls. It answers unpaid: it connects with OK, answers product queries for the ids
 * asked, holds no purchase and ends a purchase flow as cancelled. Callbacks run on the main thread.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
