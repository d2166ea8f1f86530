/*
 * Names the steps of a billing screen: set up the client, connect and run work on success, query
 * product details and purchases, start a purchase flow, acknowledge or consume a purchase, and end
 * the connection. PremiumActivity does not implement this interface and calls BillingClient
 * directly.
 */
package com.belrorio.tournamentmanager;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

/**
 * The billing steps a screen that talks to the billing client goes through.
 */
public interface BillingDynamics {
	public void initBillingClient();

	public void startBillingConnection(Runnable executeOnSuccess);

	public void executeBillingRequest(Runnable runnable);

	public void handlePurchase(Purchase purchase);

	public void getBillingProducts();

	public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList);

	public void initiatePurchaseFlow(String sku);

	public void queryPurchases();

	public void consumePurchase(String purchaseToken);

	public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

	public void endBillingConnection();
}
