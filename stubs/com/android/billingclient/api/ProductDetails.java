/*
 * Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * this app calls. It answers unpaid: it connects with OK, answers product queries for the ids
 * asked, holds no purchase and ends a purchase flow as cancelled. Callbacks run on the main thread.
 */
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
