/*
 * Stand-in for the Google Play Billing library, which no registry here serves: only the members
 * this app calls. It answers unpaid: it connects with OK, answers product queries for the ids
 * asked, holds no purchase and ends a purchase flow as cancelled. Callbacks run on the main thread.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    /** Only code among the tests makes purchases. */
    Purchase(String productId, int purchaseState, String purchaseToken) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
