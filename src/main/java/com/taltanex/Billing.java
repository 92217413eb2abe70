/*
 * Wraps the Google Play Billing client for a fixed set of one-time products and reports completed
 * sales to analytics SDKs. The constructor connects the client, and each successful setup restores
 * owned purchases and loads product details into productDetailsCache, which LaunchPurchaseFlow and
 * getFormattedPrice need. Purchase updates go to handlePurchase, which acknowledges bought items,
 * caches them for getPurchaseValue and consumeProduct, and sends revenue to devtodev, AppMetrica
 * and Tenjin. A pending purchase starts one background thread that polls until it settles. The
 * shared billingState holds NO_STATE, PROCESSING or the last billing response code, and callers
 * read it through getBillingState.
 */
package com.taltanex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.tenjin.android.TenjinSDK;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.Revenue;
import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Billing {
    /**
     * Sentinel values for billingState, kept apart from the BillingResponseCode values that are
     * stored in the same field.
     */
    private @interface MyBillingState {
        int NO_STATE = -2000;
        int PROCESSING = -1000;
    }

    private final String REMOVE_ADS = "com.hc.cut.arcade.catchthecandy.noads";
    private final String PREMIUM_SKIN = "com.hc.cut.arcade.catchthecandy.premiumskin";
    private final String PREMIUM_SKIN_2 = "com.hc.cut.arcade.catchthecandy.premiumskin_2";
    private final String PREMIUM_SKIN_3 = "com.hc.cut.arcade.catchthecandy.premiumskin_3";

    private final WeakReference<Activity> gameActivity;
    private BillingClient billingClient;
    /**
     * Product ids queried for details after each successful connection; the double-brace
     * initialiser builds an anonymous ArrayList subclass holding the four ids in this order.
     */
    private ArrayList<String> purchaseItemIDs = new ArrayList<String>() {{
        add(REMOVE_ADS);
        add(PREMIUM_SKIN);
        add(PREMIUM_SKIN_2);
        add(PREMIUM_SKIN_3);
    }};
    private String TAG = "CandyBilling";
    /**
     * Product details by product id, filled by both detail queries; the initial capacity is only a
     * sizing hint, and the map grows past it.
     */
    private final Map<String, ProductDetails> productDetailsCache = new HashMap<>(2);
    /**
     * Purchased quantity per product id; getPurchaseValue reads it as 0 when absent, and
     * consumeProduct removes the entry.
     */
    private final Map<String, Integer> purchasesCache = new HashMap<>();
    /**
     * Whole Purchase per product id, kept so consumeProduct can get the purchase token;
     * consumption does not remove entries here.
     */
    private final Map<String, Purchase> purchasesFullCache = new HashMap<>();
    private Integer billingState = MyBillingState.NO_STATE;
    /**
     * The pending-purchase polling thread; handlePendingTimeout starts a new one only when no
     * earlier one is still alive.
     */
    Thread pending_thread;

    private Activity getGameActivity() {
        return gameActivity.get();
    }

    /**
     * Field initialisers run before this body, so purchasesUpdatedListener is already set when
     * passed to setListener. The connection starts right away, and details and restored purchases
     * arrive later through the setup callback.
     */
    public Billing(Activity activity) {
        gameActivity = new WeakReference<>(activity);
        billingClient = BillingClient
            .newBuilder(activity)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(purchasesUpdatedListener)
            .build();
        establishConnection();
        init();
    }

    void init() {

    }

    /**
     * A successful update leaves billingState for handlePurchase to set, while cancel and error
     * codes are stored directly so a caller polling getBillingState sees why the flow ended.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Log.d(TAG, "PurchasesUpdatedListener. Response is OK:");
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "Pending purchase: " + purchase.toString());
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                SentryLogcatAdapter.w(TAG, "PurchasesUpdatedListener. User canceled");
                billingState = billingResult.getResponseCode();
            } else {
                // Handle any other error codes.
                SentryLogcatAdapter.e(TAG, "PurchasesUpdatedListener. Response NOT OK: " + billingResult.getResponseCode());
                SentryLogcatAdapter.e(TAG, "Result: " + billingResult.toString());
                billingState = billingResult.getResponseCode();
            }
        }
    };

    /**
     * Only logs when the client is not disconnected and still calls startConnection.
     */
    void establishConnection() {
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.DISCONNECTED) {
            SentryLogcatAdapter.w(TAG, "establishConnection(). Not in the DISCONNECTED state: " + billingClient.getConnectionState());
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Connection Established");
                    // Both calls are asynchronous, so restored purchases can be handled before
                    // their details are cached.
                    restorePurchases();
                    GetListsInAppDetail();
                } else {
                    SentryLogcatAdapter.e(TAG, "BillingClient Connection returned " + billingResult.getResponseCode());
                    SentryLogcatAdapter.e(TAG, "Result: " + billingResult.toString());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost service connection immediately starts a new connection attempt through
                // this same method.
                SentryLogcatAdapter.w(TAG, "Connection NOT Established");
                establishConnection();
            }
        });
    }

    /**
     * Queries and caches details for one product id. The product need not be in purchaseItemIDs.
     */
    public void GetSingleInAppDetail(String product_id) {


        //Init Product list
        List<QueryProductDetailsParams.Product> productDetailsList = new ArrayList<>();

        //Build and add product to list
        productDetailsList.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product_id)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());

        //Get ProductDetails
        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productDetailsList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : result.getProductDetailsList()) {
                        Log.d(TAG, "onProductDetailsResponse");
                        Log.d(TAG, "result: " + billingResult.toString());
                        // The cache is filled before the price log, so a product with no one-time
                        // offer details, where requireNonNull throws inside the swallowed try, is
                        // still cached.
                        productDetailsCache.put(productDetails.getProductId(), productDetails);
                        try {
                            Log.d(TAG, String.format("product id: '%s', name '%s', price: '%s'",
                                productDetails.getProductId(),
                                productDetails.getName(),
                                Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice()));
                        } catch (Exception e) {
                            //ignore this exception
                        }
                    }
                }
            }
        });
    }

    /**
     * Batch query for every id in purchaseItemIDs; ids the store does not return are simply absent
     * from the cache.
     */
    void GetListsInAppDetail() {
        //Init Product list
        List<QueryProductDetailsParams.Product> productDetailsList = new ArrayList<>();

        //Build and add product to list
        for (String purchaseItem : purchaseItemIDs) {
            productDetailsList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(purchaseItem)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        //Get ProductDetails
        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productDetailsList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                Log.d(TAG, "onProductDetailsResponse");
                Log.d(TAG, "result: " + billingResult.toString());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : result.getProductDetailsList()) {
                        try {
                            Log.d(TAG, String.format("product id: '%s', name '%s', price: '%s'",
                                productDetails.getProductId(),
                                productDetails.getName(),
                                Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice()));
                        } catch (Exception e) {
                            //ignore this exception
                        }
                        // Reached even when the price log above failed, because that exception is
                        // caught and ignored.
                        productDetailsCache.put(productDetails.getProductId(), productDetails);
                    }
                }
            }
        });
    }

    void LaunchPurchaseFlow(ProductDetails productDetails) {

        //reset the billing state before launching the flow
        billingState = MyBillingState.NO_STATE;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        //Build and add product to list
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build());

        //get Billing Flow Params
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();

        BillingResult billingResult = billingClient.launchBillingFlow(gameActivity.get(), billingFlowParams);

        // PROCESSING marks the flow as open until the purchases listener or an acknowledgement
        // replaces it; on failure the state stays NO_STATE and the error is only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "launchBillingFlow was OK");
            billingState = MyBillingState.PROCESSING;
        } else {
            SentryLogcatAdapter.e(TAG, "launchBillingFlow returned " + billingResult.getResponseCode());
            SentryLogcatAdapter.e(TAG, "Result: " + billingResult.toString());
        }


    }

    /**
     * Works only after a detail query has cached this product; otherwise it logs and launches
     * nothing, leaving billingState unchanged.
     */
    public void LaunchPurchaseFlow(String product_id) {

        if(productDetailsCache.containsKey(product_id)) {
            LaunchPurchaseFlow(productDetailsCache.get(product_id));
        } else {
            SentryLogcatAdapter.e(TAG, "Cant LaunchPurchaseFlow. Product not found " + product_id);
        }
    }

    /**
     * Polls purchases while a product stays pending: up to 10 rounds of 10,000 ms sleeps, about
     * 100 seconds in total. Each round starts an asynchronous query whose callback sets
     * billingState to PROCESSING or NO_STATE, and the loop condition sees that result on a later
     * round. When the rounds run out, billingState is forced to NO_STATE.
     */
    private void handlePendingTimeout(String productId)  {
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                int counter = 10;
                final long interval = 1000 * 10;
                // If billingState is already NO_STATE when the thread starts, no query runs and
                // the thread goes straight to the final reset.
                while (counter != 0 && billingState != MyBillingState.NO_STATE) {
                    counter--;
                    try {
                        SentryLogcatAdapter.w(TAG, "Purchase state is PENDING. Will retry in ms: " + interval);
                        Thread.sleep(interval);
                        // Checked again after sleeping, because a callback or another flow may
                        // have cleared the state during the 10 seconds.
                        if(billingState == MyBillingState.NO_STATE) {
                            SentryLogcatAdapter.w(TAG, "billingState is NO_STATE. No need to retry.");
                            return;
                        }
                        // When the client is not ready, the round is spent sleeping without a
                        // query.
                        if (billingClient.isReady()) {

                            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                            billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Boolean in_pending_state = false;
                                    if (purchases.size() > 0) {

                                        for (int i = 0; i < purchases.size(); i++) {
                                            for (Purchase purchase : purchases) {
                                                // Any purchase that lists this product and is still
                                                // PENDING keeps the flag true.
                                                if(purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                                    in_pending_state = true;
                                                }
                                            }
                                        }
                                    }
                                    if (in_pending_state) {
                                        SentryLogcatAdapter.w(TAG, "Product " + productId + " is still pending");
                                        billingState = MyBillingState.PROCESSING;
                                    } else {
                                        SentryLogcatAdapter.w(TAG, "Product " + productId + " is no more in pending state");
                                        //Found No Products required pending
                                        billingState = MyBillingState.NO_STATE;
                                    }
                                } else {
                                    //Something went wrong fetching purchases...
                                    SentryLogcatAdapter.e(TAG, "queryPurchasesAsync getResponseCode is " + billingResult.getResponseCode());
                                    SentryLogcatAdapter.e(TAG, "Result: " + billingResult.toString());
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt surfaces as an unchecked exception and ends the thread
                        // before the final reset below runs.
                        throw new RuntimeException(e);
                    }
                }
                SentryLogcatAdapter.w(TAG, "handlePurchase timeout. Will set billingState to default value");
                billingState = MyBillingState.NO_STATE;
            }
        };
        // While a poller is alive, a further pending purchase returns here, and its new Runnable
        // is discarded, so only the first product id is watched.
        if (pending_thread != null && pending_thread.isAlive()) {
            return;
        }
        pending_thread = new Thread(timeout);
        pending_thread.start();
    }

    /**
     * Only unacknowledged purchases are processed. A pending one starts polling on its first
     * product id, and a purchased one is acknowledged, cached and reported for revenue inside the
     * acknowledgement callback.
     */
    void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                List<String> products = purchase.getProducts();
                if (!products.isEmpty()) {
                    handlePendingTimeout(products.get(0));
                }
                return;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> {
                    // The acknowledgement result code replaces PROCESSING, so a caller sees the
                    // final outcome through getBillingState.
                    billingState = billingResult.getResponseCode();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (String product : purchase.getProducts()) {
                            Log.d(TAG, "Purchase is successful" + product);
                            cacheProduct(purchase);

                            if (product.equalsIgnoreCase(REMOVE_ADS)) {
                            }

                            // Revenue is reported only when the product's details are cached,
                            // because price and currency come from them; a purchase acknowledged
                            // before the detail query returns is cached but not reported.
                            if (productDetailsCache.containsKey(product)) {
                                String receiptString = purchase.getOriginalJson();
                                String signatureString = purchase.getSignature();
                                Revenue.Receipt googlePlayReceipt = Revenue.Receipt.newBuilder()
                                    .withData(receiptString)
                                    .withSignature(signatureString)
                                    .build();

                                final ProductDetails.OneTimePurchaseOfferDetails details = productDetailsCache.get(product).getOneTimePurchaseOfferDetails();
                                // Prices are in micros: 1,990,000 micros times 0.000001 gives
                                // 1.99. AppMetrica takes the micros directly, while devtodev and
                                // Tenjin take the decimal amount.
                                long priceMicros = details.getPriceAmountMicros();
                                String currencyCode = details.getPriceCurrencyCode();

                                Revenue revenue = Revenue.newBuilder(priceMicros, Currency.getInstance(currencyCode))
                                    .withProductID(product)
                                    .withQuantity(purchase.getQuantity())
                                    .withReceipt(googlePlayReceipt)
                                    .withPayload("{\"source\":\"Google Play\"}")
                                    .build();

                                Context ctx = getGameActivity().getApplicationContext();

                                DTDAnalytics.INSTANCE.realCurrencyPayment(purchase.getOrderId(), priceMicros * 0.000001D, product, currencyCode);
                                AppMetrica.reportRevenue(revenue);
                                TenjinSDK.getInstance(ctx, "YOUR_TENJIN_API_KEY").transaction(product, currencyCode, purchase.getQuantity(), priceMicros * 0.000001D, receiptString, signatureString);
                            }
                        }
                    }
                });
            } else {
                Log.d(TAG, "Purchase already acknowledged: " + purchase.toString());
                cacheProduct(purchase);
            }
        } else {
            SentryLogcatAdapter.e(
                TAG,
                "handlePurchase. Purchase state is not PURCHASED:" +
                    purchase.getPurchaseState());
        }
    }


    /**
     * Of the queried purchases, only PURCHASED ones are processed. Acknowledged ones go straight
     * to the caches, while unacknowledged ones go through handlePurchase to be acknowledged and
     * reported. Pending ones are only logged and start no poller.
     */
    public void restorePurchases() {
        if(billingClient.isReady()) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { //SUCCESS RESTORE
                    if (purchases.size() > 0) {
                        Log.d(TAG, "IN APP SUCCESS RESTORE");

                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (purchase.isAcknowledged()) {
                                    cacheProduct(purchase);
                                } else {
                                    handlePurchase(purchase);
                                }
                            } else {
                                SentryLogcatAdapter.w(TAG, "Purchase state is not PURCHASED: " + purchase.getPurchaseState());
                            }
                        }
                    } else {
                        SentryLogcatAdapter.w(TAG, "In APP Not Found To Restore");
                    }

                } else {
                    //Something went wrong fetching purchases...
                    SentryLogcatAdapter.e(TAG, "queryPurchasesAsync getResponseCode is " + billingResult.getResponseCode());
                    SentryLogcatAdapter.e(TAG, "Result: " + billingResult.toString());
                }
            });
        } else {
            SentryLogcatAdapter.e(TAG, "Billing client is not ready to restore purchases.");
            // The next successful setup callback calls restorePurchases again, so the restore is
            // retried once connected.
            establishConnection();
        }
    }


    /**
     * Formats micros as an amount with two decimals plus currency code, for example 990000 micros
     * with USD gives "0.99 USD". String.format uses the default locale, so the decimal separator
     * may differ. It returns "NO DATA" until details are cached.
     */
    public String getFormattedPrice(String productId) {
        if(this.productDetailsCache.containsKey(productId)) {
            final ProductDetails.OneTimePurchaseOfferDetails details = this.productDetailsCache.get(productId).getOneTimePurchaseOfferDetails();
            return String.format("%.2f %s", details.getPriceAmountMicros() * 0.000001F, details.getPriceCurrencyCode());
        }
        return "NO DATA";
    }

    /**
     * Returns 0 both for products never bought and for those already consumed.
     */
    public int getPurchaseValue(String productId) {
        return this.purchasesCache.getOrDefault(productId, 0);
    }

    /**
     * Returns the one billingState shared by all flows: NO_STATE, PROCESSING or the last stored
     * billing response code.
     */
    public int getBillingState(String productId) {
        return this.billingState;
    }

    /**
     * A purchase covering several products caches each id, and a later purchase of the same id
     * overwrites the earlier entries.
     */
    void cacheProduct(Purchase purchase) {

        List<String> products = purchase.getProducts();
        for (String product : products) {
            this.purchasesCache.put(product, purchase.getQuantity());
            this.purchasesFullCache.put(product, purchase);
            Log.d(TAG, "Product id " + product + " added to purchases");
        }
    }

    /**
     * Consumes a cached purchase by its token. On an OK response only the quantity entry is
     * removed, so getPurchaseValue returns 0 while purchasesFullCache keeps the Purchase. Non-OK
     * responses are not logged and change nothing.
     */
    public void consumeProduct(String productId) {
        if (this.purchasesFullCache.containsKey(productId)) {
            final Purchase purchase = this.purchasesFullCache.get(productId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchasesCache.remove(productId);
                        Log.d(TAG, "Product " + productId + " consumed");
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        } else {
            SentryLogcatAdapter.w(TAG, "No purchase found for product with id " + productId);
        }
    }
}
