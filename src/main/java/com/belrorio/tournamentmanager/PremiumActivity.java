/*
 * Sells one in-app product and records it as a premium flag. onCreate fills the title and message
 * from the extras, builds the BillingClient with this activity as the purchase listener, and
 * connects. On a good connection, queryPremiumDetails caches the product's details, which the buy
 * button needs before it can launch the flow. The store's answer arrives in onPurchasesUpdated,
 * which saves the flag, acknowledges new purchases and shows a toast; onDestroy ends the
 * connection.
 */
package com.belrorio.tournamentmanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belrorio.tournamentmanager.util.Globals;

import java.util.Collections;
import java.util.List;

/**
 * Shows what premium gives and buys it through the billing client.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener, View.OnClickListener {

    public static final String TAG = "PremiumActivity";
    /**
     * The product id that is queried, matched in details and purchases, and used as the preference
     * key.
     */
    public static final String PREMIUM_PRODUCT = "com.belrorio.tournamentmanager.inapp.premium";

    private BillingClient mBillingClient;
    /**
     * Null until the details query returns a matching product.
     */
    private ProductDetails mPremiumDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        Toolbar tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras, the layout's own text stays.
        if (extras != null) {
            setTitle(extras.getString("PREMIUM_TITLE"));
            ((TextView) findViewById(R.id.tTitle)).setText(extras.getString("PREMIUM_TITLE"));
            ((TextView) findViewById(R.id.tMessage)).setText(extras.getString("PREMIUM_MESSAGE"));
        }
        findViewById(R.id.bBuy).setOnClickListener(this);

        // The billing library requires pending purchases to be enabled before build(), and
        // purchase updates are delivered to this activity.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details are queried only when setup returns OK; after any other code or a
                // disconnect, nothing here reconnects, and the buy button keeps answering with a
                // toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPremiumDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryPremiumDetails() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PREMIUM_PRODUCT)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // The BillingResult is not checked here, and an empty list leaves mPremiumDetails
            // null.
            for (ProductDetails details : productDetailsList) {
                if (PREMIUM_PRODUCT.equals(details.getProductId())) {
                    mPremiumDetails = details;
                }
            }
        });
    }

    /**
     * The buy button starts the purchase flow once the premium product is known.
     */
    @Override
    public void onClick(View view) {
        // A tap before the details arrive, for example while still connecting, shows a toast and
        // starts nothing.
        if (mPremiumDetails == null) {
            Globals.showToastMessage(getString(R.string.purchase_not_completed), this);
            return;
        }
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(mPremiumDetails)
                .build();
        // The outcome arrives later through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build());
    }

    /**
     * Only a PURCHASED premium purchase unlocks premium; anything else leaves the flag as it is.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean unlocked = false;
        // A cancelled or failed flow, or a null list, skips the loop and shows the not-completed
        // toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PREMIUM_PRODUCT)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Globals.savePreferences(PREMIUM_PRODUCT, true, "inapp", this);
                    unlocked = true;
                    // Google Play refunds purchases left unacknowledged for three days; the result
                    // callback is empty, so a failed acknowledgement is not retried here.
                    if (!purchase.isAcknowledged()) {
                        mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(), result -> { });
                    }
                }
            }
        }
        Globals.showToastMessage(getString(unlocked ? R.string.premium_user : R.string.purchase_not_completed), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection started in onCreate.
        mBillingClient.endConnection();
    }
}
