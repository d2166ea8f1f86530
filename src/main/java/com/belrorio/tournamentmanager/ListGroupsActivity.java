/*
 * Shows the tournament groups stored in the database and lets the user open, add, copy, delete and
 * reorder them. It also checks whether the premium in-app product is owned and shows a banner ad
 * to users without it. onCreate registers a broadcast receiver, builds the list through GroupDAO
 * and starts a chain of callbacks: billing connection, product query, purchase query, consent
 * check and banner load. Reordering relies on the static sortingContext, groupToMove and
 * groupToReorder plus two broadcasts that lead to sortItems. The static dataChanged flags tell
 * onResume to reload the list, and onDestroy releases the DAOs, receiver, billing client and ad.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belrorio.tournamentmanager.adapter.ListGroupsAdapter;
import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.AdsHelper;
import com.belrorio.tournamentmanager.util.BackupHelper;
import com.belrorio.tournamentmanager.util.Globals;
import com.belrorio.tournamentmanager.util.SortingHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own billing purchase listener and its own list click and long-click listener, so
 * all of these callbacks land in the methods below.
 */
public class ListGroupsActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    // a new group was created
    public static final String EXTRA_NEW_GROUP = "extra_key_new_group";
    public static final String EXTRA_GROUP = "group";

    // used to add a group
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    /**
     * Key for the value of getNextListIndex, which is sent to AddGroupActivity along with the
     * current group count under EXTRA_LIST_SIZE.
     */
    public static final String EXTRA_LIST_INDEX = "extra_list_index";

    /**
     * True while the list is in reorder mode. It is static, so it outlives this instance unless
     * releaseSortingContext resets it. The sort menu item toggles it, and back, deletion and data
     * reloads clear it.
     */
    public static boolean sortingContext;
    /**
     * Together with groupToReorder, this forms the pair handed to sortItems as item1 and item2; in
     * this class they are only read and cleared.
     */
    public static Group groupToMove;
    public static Group groupToReorder;

    /**
     * Holds the latest instance as a Context for the billing client, preferences, toasts and
     * started activities; it is set in onCreate before any of those run.
     */
    public static Activity activity;
    /**
     * When set, the next onResume clears sorting and rebuilds the list from the database, then
     * resets the flag.
     */
    public static boolean dataChanged;

    public static final String TAG = "ListGroupsActivity";

    private ListGroupsAdapter mAdapter;

    private ListView lGroups;
    private Toolbar tTopBar;
    private TextView tEmptyListGroups;

    private GroupDAO mGroupDao;
    private GameDAO mGameDao;
    private TemplateDAO mTemplateDao;

    /**
     * Handles the two sorting broadcasts registered in onCreate; releaseResources unregisters it.
     */
    private BroadcastReceiver notificationReceiver;

    private FrameLayout adContainerView;
    private AdView mAdView;

    private ConsentForm consentForm;

    /**
     * Loaded in onCreate and used for dialog, menu and premium screen strings.
     */
    Resources res;

    /**
     * The same list object is given to the adapter, and deleteGroup and deleteAllGroups change it
     * in place before passing it back through setItems.
     */
    private List<Group> mListGroups;

    // used to add a new group
    private long updatedGroup = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered for the whole life of this instance and unregistered in
        // releaseResources.
        notificationReceiver = new Receiver();

        IntentFilter filter = new IntentFilter("com.belrorio.tournamentmanager.GROUPS_SORTING_CHANGED");
        filter.addAction("com.belrorio.tournamentmanager.GROUP_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, filter);

        setContentView(R.layout.activity_list_groups);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // activity must be set before initBillingClient, because the billing builder and later
        // callbacks use it as their Context.
        res = this.getResources();
        activity = this;

        initViews();

        mGameDao = new GameDAO(this);
        mTemplateDao = new TemplateDAO(this);
        mGroupDao = new GroupDAO(this);

        // createList needs both the views from initViews and the DAOs, so it must follow them.
        createList();
        initBillingClient();

        // createList has just loaded fresh data, so clearing both flags keeps the first onResume
        // from rebuilding the list a second time.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }

    /* Billing Service */

    private BillingClient mBillingClient;
    /**
     * Set true only on an OK setup result and false on disconnect; executeBillingRequest checks it
     * to decide between running at once and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    public void initBillingClient() {
        // Pending purchases are enabled and this activity receives purchase updates; the
        // connection is started right after, with product loading as the success step.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                // The BillingClient is ready; query the products.
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        };

        // Starts the callback chain that ends in ad setup: connection, then getBillingProducts,
        // then queryProductDetailsAsync, then queryPurchases, then initAds.
        startBillingConnection(executeOnSuccess);
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // The setup result arrives asynchronously. A non-OK code only logs and leaves the flag
        // false, so the success runnable is dropped.
        mBillingClient.startConnection(new BillingClientStateListener() {
            /**
             * Invoked by BillingClient when the billing setup is complete.
             *
             * @param billingResult The setup result, as a BillingResult instance.
             */
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // The success step runs only on OK. Any other code leaves the chain stopped until
                // a later executeBillingRequest reconnects.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            /**
             * Called by BillingClient when the service is not connected.
             */
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest start a new connection
                // instead of calling a dead client.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {

        // When disconnected, the request becomes the success step of a fresh connection. If that
        // setup fails, the runnable never runs.
        if (mIsBillingServiceConnected) {
            runnable.run();
        }
        else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void handlePurchase(final Purchase purchase) {
    }

    @Override
    public void getBillingProducts() {
        // Each product entry names an in-app product ID for the details query.
        QueryProductDetailsParams.Product product1 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.belrorio.tournamentmanager.inapp.premium")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        QueryProductDetailsParams.Product product2 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("android.test.purchased")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Double-brace initialization builds an anonymous ArrayList subclass holding product1,
        // then wraps it as unmodifiable before handing it on.
        final List<QueryProductDetailsParams.Product> productList = Collections.unmodifiableList(new ArrayList<QueryProductDetailsParams.Product>(){{
            add(product1);
        }});

        // Product details are requested through executeBillingRequest, so a dropped connection is
        // reopened first.
        queryProductDetailsAsync(productList);
    }

    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // Only an OK response moves on to the purchase query, and with it to ad
                        // setup. The product details list itself is not read.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The products were found in the Play Store; now query the purchases as well.
                            queryPurchases();
                        }
                    }
                };
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
            }
        };

        executeBillingRequest(executeOnSuccess);
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
    }

    @Override
    public void queryPurchases() {

        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {

                // The premium flag is written as false before the query, so it stays locked unless
                // an owned purchase of the premium product is found below.
                boolean value = false;

                // lock premium features by default. They are unlocked again if a premium purchase is found
                Globals.savePreferences("com.belrorio.tournamentmanager.inapp.premium", value, "inapp", activity);

                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Each purchase that lists the premium product overwrites the flag
                            // with whether its state is PURCHASED. A pending purchase therefore
                            // stores false, and with several matching purchases the last one wins.
                            for (Purchase purchase1 : purchasesList) {

                                int purchaseState = purchase1.getPurchaseState();
                                List<String> products = purchase1.getProducts();

                                if (products.contains("com.belrorio.tournamentmanager.inapp.premium")) {

                                    // Only PURCHASED counts; PENDING and UNSPECIFIED_STATE leave
                                    // premium off.
                                    boolean purchased = purchaseState == Purchase.PurchaseState.PURCHASED;

                                    // user bought Premium
                                    Globals.savePreferences("com.belrorio.tournamentmanager.inapp.premium", purchased, "inapp", activity);
                                }
                                else if (products.contains("android.test.purchased")) {
                                    // test product: nothing is saved
                                }
                            }
                        }

                        // GET CONSENT IF NEEDED
                        initAds();
                    }
                };

                // Only in-app products are queried, which matches the product type used in
                // getBillingProducts.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();

                // initAds() runs from this callback whatever the response code, so ads are
                // considered after every purchase query, using the flag saved above.
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
            }
        };

        executeBillingRequest(executeOnSuccess);
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void endBillingConnection() {

        // The client is ended and cleared only when it reports ready; otherwise the reference is
        // kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /* Ads Integration */

    public void getConsentStatus() {

        // The consent SDK decides whether the user appears to be in the EEA or the location is
        // unknown, which selects between the form and direct ad loading.
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean requestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                // The saved flag is read by onCreateOptionsMenu, and invalidateOptionsMenu
                // rebuilds the menu so the change-consent item shows or hides at once.
                Globals.savePreferences("is_eea_or_unknown", requestLocationInEeaOrUnknown, "preferences", ListGroupsActivity.activity);
                invalidateOptionsMenu();

                // Outside the EEA, the status is ignored and personalized ads load directly.
                if (requestLocationInEeaOrUnknown) {

                    // UNKNOWN asks the user through the form, and the two known statuses load
                    // matching ads. Any other value loads no ad.
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        default:
                            break;
                    }
                }
                else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e(TAG, "Error updating consent info: " + errorDescription);

                // On failure, the status saved earlier through AdsHelper decides the ad type, with
                // UNKNOWN falling back to non-personalized.
                initDefaultAdsConfiguration();
            }
        });
    }

    public void displayConsentForm() {

        // If the URL cannot be built, the stack trace is printed and the form builder receives
        // null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-policies.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices. load() is
        // asynchronous and show() runs from onConsentFormLoaded.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // Consent form loaded successfully
                            consentForm.show();
                        }
                        catch (Exception e) {
                            e.printStackTrace();

                            // If error is thrown, fall back to non-personalized ads
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Choosing ad-free opens the premium screen and still loads
                        // non-personalized ads. The status is not saved in this case, so the form
                        // appears again on a later start while it stays UNKNOWN.
                        if (userPrefersAdFree) {

                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                            return;
                        }

                        // The chosen status is saved through AdsHelper, so
                        // initDefaultAdsConfiguration can reuse it when a later consent update
                        // fails.
                        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

                        AdsHelper.setConsentStatus(activity, personalizedAds);
                        initAds(personalizedAds);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // A form error only logs, so no banner is loaded on this path.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    public void initDefaultAdsConfiguration() {

        // Reads the consent choice saved by setConsentStatus in onConsentFormClosed.
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
        // If didn't get consent from the user, use non-personalized ads
        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            // With no recorded consent, personalized ads are never requested.
            personalizedAds = false;
        }

        initAds(personalizedAds);
    }

    public void initAds() {

        // Premium users skip the consent check entirely, so no banner is created for them.
        if (Globals.isPremiumUser(activity)) {
            return;
        }

        // GET CONSENT IF NEEDED
        getConsentStatus();
    }

    public void initAds(boolean personalizedAds) {

        // Initialize the Mobile Ads SDK.
        try {
            // Initialization is started without waiting for its completion callback, and
            // everything in the try block that fails only prints a stack trace.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Gather a reference to ad container.
            adContainerView = findViewById(R.id.ad_view_container);

            // Ensure the ad container is visible.
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the container runs loadBanner after the next layout pass rather
                    // than during this call.
                    loadBanner(personalizedAds);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {

        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_groups_banner_id));

        // Clearing the container first keeps repeated initAds calls from stacking several banners;
        // only the newest AdView is kept in mAdView.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        // Load the adaptive banner ad.
        mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
    }

    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The ad width is the full display width in density-independent pixels. For example, 1080
        // pixels at density 2.75 gives 392.7, cast down to 392.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void refreshAd() {

        try {
            // With no banner yet, nothing happens. A user who became premium has the banner
            // destroyed and the container hidden; otherwise the paused banner is resumed.
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;

                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // back key leaves the sorting context or closes the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here, so the default back handling never runs for this
            // activity.
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {

        // In reorder mode, back only leaves sorting and redraws the list; a second press then
        // closes the activity.
        if (sortingContext) {
            releaseSortingContext();
            refreshList();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        else {
            finish();
        }
    }

    //region Activity Lifecycle

    private void initViews() {

        // Both listeners point at this activity, which implements the click and long-click
        // interfaces.
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);

        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key yields -1, which means no new group and therefore no reload.
            updatedGroup = extras.getLong(EXTRA_NEW_GROUP, -1);

            if (updatedGroup != -1) {
                createList();
            }
        }
    }

    public void createList() {

        //we are displaying all the groups
        mListGroups = mGroupDao.getAllGroups();
        // A new adapter is built over a fresh database read on every call, so any list edited in
        // place is replaced.
        mAdapter = new ListGroupsAdapter(this, mListGroups, mGroupDao, mTemplateDao, mGameDao);
        lGroups.setAdapter(mAdapter);

        // Switches between the list and the empty-list text based on the freshly loaded data.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the banner while in the background; refreshAd resumes or removes it in onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // let's dig into adapter to get updated items from database
        if (dataChanged || BackupHelper.dataChanged) {

            // The DAOs are reopened before createList reads from them, so the list comes from the
            // current database file.
            if (BackupHelper.dataChanged) {
                // the database was changed from outside, so it needs to be reopened to interact with.
                refreshDb();
                BackupHelper.dataChanged = false;
            }
            // Sorting state is dropped because the list it referred to is replaced by the reload.
            releaseSortingContext();
            createList();
            dataChanged = false;
        }

        // Runs on every resume, even without a reload, so rows redraw from the adapter's current
        // items.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Called last so a premium purchase made on another screen removes the banner on return.
        refreshAd();
    }

    //endregion

    //region Toolbar buttons
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_list_groups, menu);
        MenuItem mGoPremium = menu.findItem(R.id.goPremium);
        MenuItem mChangeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean eeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        // The premium item's title reflects the saved premium flag each time the menu is built.
        mGoPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        // Consent can be changed only by non-premium users whose last consent check reported EEA
        // or unknown location.
        mChangeConsent.setVisible(eeaOrUnknown && !isPremiumUser);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add-group case fills this bundle; the other cases leave it unused.
        Bundle mBundle = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.privacyPolicy:
                if (Globals.isConnected(activity))
                    Globals.startExternalActivity("https://app-policies.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                break;
            case R.id.termsAndConditions:
                if (Globals.isConnected(activity))
                    Globals.startExternalActivity("https://app-policies.example/p/terms-and-conditions.html", Intent.ACTION_VIEW, activity);
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                break;
            case R.id.changeConsent:

                displayConsentForm();
                break;
            case R.id.settings:

                Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
                break;
            case R.id.sortGroups:
                // Reordering needs at least two groups; with zero or one, only a toast is shown.
                if (mListGroups != null && mListGroups.size() > 1) {
                    // Turning sorting off clears the selected pair but keeps the list as loaded;
                    // turning it on prompts the user to pick a group.
                    sortingContext = !sortingContext;
                    if (!sortingContext) {
                        releaseSortingContextResources();
                    }
                    else {
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                    }

                    refreshList();

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
                }

                break;
            case R.id.goPremium:
                startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                break;
            case R.id.deleteAllGroups:
                showDialogConfirmation(new Runnable() {
                    @Override
                    public void run() {
                        deleteAllGroups();
                    }
                }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));
                break;
            case R.id.addGroup:

                // bundle properties needed to add a group
                int listSize = mListGroups != null ? mListGroups.size() : 0;
                mBundle.putInt(EXTRA_LIST_SIZE, listSize);
                // For example, if the last listed group has index 7, the new group is offered
                // index 8.
                mBundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGroups));

                // CLEAR_TOP removes activities above an existing instance of AddGroupActivity
                // rather than stacking another one.
                Globals.startGenericActivity(activity, mBundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
                break;
            case R.id.rate:
                if (Globals.isConnected(activity))
                    Globals.startExternalActivity("market://details?id=com.belrorio.tournamentmanager", Intent.ACTION_VIEW, activity);
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                break;
            case R.id.share:

                Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.tournamentmanager", activity);
                break;
            case R.id.moreApps:
                if (Globals.isConnected(activity))
                    Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", Intent.ACTION_VIEW, activity);
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                break;
            case R.id.emailSupport:
                if (Globals.isConnected(activity))
                    Globals.startEmailActivity(activity, new String[] {"support@app-support.example"}, Globals.getSupportEmailSubject(activity), "");
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
                break;
        }

        // Returns false even for handled items.
        return false;
    }
    //endregion

    public void startPremiumActivity(String title, String message) {
        // PremiumActivity reads the title and message under these two keys.
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList() {
        // A null or empty list shows the empty-list text and hides the list; otherwise the
        // reverse.
        boolean isListValid = mListGroups != null && !mListGroups.isEmpty();
        tEmptyListGroups.setVisibility(isListValid ? View.GONE : View.VISIBLE);
        lGroups.setVisibility(isListValid ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // The group's ID, name and color go to the next screen for every clicked row.
        Group clickedGroup = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putLong("extra_key_selected_group_id", clickedGroup.getId());
        bundle.putString("extra_key_selected_group_name", clickedGroup.getName());
        bundle.putString("extra_key_selected_group_color", clickedGroup.getColor());

        Intent intent;
        // A group whose generated value is 0 opens its templates; any other value opens its games.
        if (clickedGroup.getGenerated() == 0) {
            intent = new Intent(this, ListTemplatesActivity.class);
        }
        else {
            intent = new Intent(this, ListGamesActivity.class);
            try {
                // this will calculate the phase of the 1st match
                int phase = (int) (Math.log(clickedGroup.getNoTemplates()) / Math.log(2)) - 1;

                // The starting phase is derived from the template count: log2 of the count, minus
                // one. For example, 8 templates give 3 − 1 = 2. A first unplayed game, if one
                // exists, overrides this with its own phase.
                Game nextGame = mGameDao.getFirstGameNotPlayed(clickedGroup.getId(), mGroupDao);
                phase = nextGame != null ? nextGame.getPhase() : phase;
                bundle.putInt("extra_phase", phase);

            } catch (Exception e) {
                // If this step throws, the games screen opens without the phase extra.
                e.printStackTrace();
            }
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
        Group clickedGroup = mAdapter.getItem(position);
        showItemOptionsSelector(clickedGroup, position);

        // Returning true consumes the long press, so the list does not also report a normal click.
        return true;
    }

    private void showItemOptionsSelector(final Group clickedGroup, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(clickedGroup.getName());
        // The order of these options matches the which index handled below: 0 copies the group and
        // 1 deletes it.
        String[] options = {res.getString(R.string.create_copy), res.getString(R.string.delete)};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Deletion needs a second confirmation, while copying runs at once.
                switch (which) {
                    case 0:
                        createGroupCopy(clickedGroup);
                        break;
                    case 1:
                        Runnable onConfirm = new Runnable() {
                            @Override
                            public void run() {
                                deleteGroup(clickedGroup);
                            }
                        };
                        showDialogConfirmation(onConfirm, res.getString(R.string.delete), clickedGroup.getName());
                        break;
                }
            }
        });

        AlertDialog option = builder.create();
        option.show();
    }

    private void createGroupCopy(Group group) {
        // The current time in milliseconds is appended to the name, for example "Cup
        // (1700000000000)", which keeps the copy's name apart from the original's.
        String name = group.getName() + " (" + String.valueOf(System.currentTimeMillis()) + ")";

        // create the group
        Group newGroup = mGroupDao.createGroup(name, group.getIncrementValue(), group.getDescription(), group.getColor(), group.getIndex(), group.getIcon());

        // create a copy for every template
        List<Template> mListTemplates = mTemplateDao.getTemplatesOfGroup(group.getId());
        // Templates are copied under the new group's ID, and the list is then reloaded from the
        // database to show the copy.
        mTemplateDao.createTemplatesCopy(mListTemplates, newGroup.getId(), mGroupDao);

        createList();
    }

    private void deleteGroup(Group clickedGroup) {

        // The database row and the in-memory entry are both removed, so the list updates without a
        // reload.
        if (mGroupDao != null) {

            // delete from db
            mGroupDao.deleteGroup(clickedGroup);

            // delete from adapter
            mListGroups.remove(clickedGroup);
            refreshList();

            // we need to send a signal to the adapter in order it to know the update
            mAdapter.setItems(mListGroups);

            // if there is not enough elements to sort them, release sorting context
            if (mListGroups == null || mListGroups.size() <= 1) {
                // With one group or none left, reorder mode is turned off completely; otherwise
                // only the selected pair is cleared and sorting stays on.
                releaseSortingContext();
            }
            else {
                releaseSortingContextResources();
            }

            // notify adapter about data change
            mAdapter.notifyDataSetChanged();

            // inform the user
            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteAllGroups() {

        // An empty or null list makes this a no-op, with no database call and no toast.
        if (mListGroups != null && !mListGroups.isEmpty()) {

            // delete from db
            mGroupDao.deleteAllGroups();

            // delete from adapter
            mListGroups.clear();
            refreshList();

            // we need to send a signal to the adapter in order it to know the update
            mAdapter.setItems(mListGroups);

            // sorting context is not needed anymore
            releaseSortingContext();

            // notify adapter about data change
            mAdapter.notifyDataSetChanged();

            // inform the user
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void releaseResources() {
        // Clearing the static sorting state keeps it from carrying over to the next instance.
        releaseSortingContext();

        // unregisterReceiver throws if the receiver is not registered, so a failure here only
        // prints a trace and cleanup continues.
        try {
            unregisterReceiver(notificationReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The DAOs are closed before billing and ads are released; nothing in this activity
        // reopens them after this.
        mGroupDao.close();
        mTemplateDao.close();
        mGameDao.close();
        endBillingConnection();

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Drops the selected pair but leaves sortingContext as it is, so the user stays in reorder
     * mode.
     */
    public void releaseSortingContextResources() {
        groupToMove = null;
        groupToReorder = null;
    }

    /**
     * Clears the selected pair and leaves reorder mode.
     */
    public void releaseSortingContext() {
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Sorts the groups
     *
     * @return true if items were sorted successfully
     * @param item1
     *          item that should be moved
     * @param item2
     *          item that should be pushed down the list
     */
    public boolean sortItems(Group item1, Group item2) {
        boolean result = true;

        try {
            // Null input, or a list of fewer than two groups, returns false without touching the
            // database.
            if (mListGroups == null || mListGroups.size() <= 1 || item1 == null || item2 == null) {
                return false;
            }

            // item1 takes item2's old position, and item2 moves one step toward item1's side. For
            // example, moving position 1 onto position 4 gives item1 position 4 and item2 position
            // 3, while moving 5 onto 2 gives item1 position 2 and item2 position 3.
            long brokenPosition = item2.getPosition();
            long position, i;

            // Equal positions mean there is nothing to swap, so the method returns false.
            if (item1.getPosition() < item2.getPosition()) {
                position = brokenPosition - 1;
            }
            else if (item1.getPosition() > item2.getPosition()) {
                position = brokenPosition + 1;
            }
            else {
                return false;
            }

            // i tracks the next free position while the remaining groups are walked in list order.
            i = 0;
            for (int j = 0; j < mListGroups.size(); j++) {
                Group currentItem = mListGroups.get(j);

                // Groups are matched by ID, not by object identity, so copies of the same group
                // still match.
                if (currentItem.getId() == item1.getId()) {
                    mGroupDao.updateGroup(brokenPosition, currentItem.getId(), "position");
                } else if (currentItem.getId() == item2.getId()) {
                    mGroupDao.updateGroup(position, currentItem.getId(), "position");
                } else {
                    // Each other group's new position comes from SortingHelper based on the
                    // running counter and the two taken positions. The counter then moves past the
                    // value just assigned.
                    long newPosition = SortingHelper.getNewPosition(i, brokenPosition, position);
                    mGroupDao.updateGroup(newPosition, currentItem.getId(), "position");
                    i = newPosition + 1;
                }
            }
        }
        catch (Exception e) {
            // A failure partway through leaves any positions already written in the database and
            // reports false.
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the last group's index plus one, so it follows list order rather than searching for
     * the highest index. A null or empty list gives 0.
     */
    public static long getNextListIndex(List<Group> mListGroups) {

        long index = 0;
        try {

            if (mListGroups != null) {

                int listSize = mListGroups.size();

                // For example, a list whose last group has index 3 gives 4.
                if (listSize > 0) {
                    Group group = mListGroups.get(listSize - 1);
                    index = group.getIndex() + 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Yes runs the action and then dismisses the dialog. No only dismisses and is placed as the
     * neutral button.
     */
    private void showDialogConfirmation(final Runnable onConfirm, String title, String message) {
        AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
        confirmation.setTitle(title);
        confirmation.setMessage(message);
        confirmation.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A null action makes Yes behave like No.
                if (onConfirm != null) {
                    onConfirm.run();
                }
                dialog.dismiss();
            }
        });
        confirmation.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog confirm = confirmation.create();
        confirm.show();
    }

    /**
     * Reopens the DAOs so they work on the current database.
     */
    public void refreshDb() {

        // All three DAOs are closed before any is reopened, so none keeps a handle to the old
        // database.
        mGroupDao.close();
        mTemplateDao.close();
        mGameDao.close();

        // Each open is attempted separately, so one failure does not stop the others from
        // reopening.
        try {
            mGroupDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            mTemplateDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            mGameDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it can call this activity's list and sorting methods directly.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // A null action throws in the switch and is caught below, as is any other failure,
                // so the receiver never crashes the activity.
                switch (intent.getAction()) {

                    case "com.belrorio.tournamentmanager.GROUP_TO_MOVE_SELECTED":
                        refreshList();

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                    case "com.belrorio.tournamentmanager.GROUPS_SORTING_CHANGED":
                        // Uses the static pair picked in reorder mode. On success, the pair is
                        // cleared and the list is reloaded from the updated positions while
                        // reorder mode stays on; on failure, only an error toast is shown.
                        if (sortItems(groupToMove, groupToReorder)) {

                            // Clearing before createList means the redrawn rows have no group
                            // marked for moving.
                            releaseSortingContextResources();
                            createList();
                        }
                        else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }

                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
