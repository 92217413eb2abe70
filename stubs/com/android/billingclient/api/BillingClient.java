// Stands in for the Play billing service, which no machine here has: a client at the billing
// library's API. It answers unpaid: a purchase flow ends in USER_CANCELED and the store holds
// nothing of its own accord. Every listener is called later on the main looper, never inside the
// call, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Product ID to "name,price in micros,currency", from the catalog file. */
    static final Properties catalog = new Properties();
    /** What a purchase flow ends in; UNSPECIFIED_STATE answers unpaid. */
    static int flowAnswer = Purchase.PurchaseState.UNSPECIFIED_STATE;
    /** The purchases the store holds, by purchase token. */
    static final Map<String, Purchase> held = new LinkedHashMap<>();

    static {
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return this;
    }

    /**
     * Builds with no checks and ignores the context given to newBuilder, whereas the library's
     * build() throws when no purchases listener is set or pending purchases were not enabled.
     */
    public BillingClient build() {
        return this;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Always finishes with OK and never calls onBillingServiceDisconnected, and the state stays
     * DISCONNECTED until the posted task runs, whereas the library's client reports CONNECTING at
     * once and can fail its setup.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        final int code = answerCode();
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                String entry = catalog.getProperty(product.productId);
                if (code == BillingResponseCode.OK && entry != null) {
                    String[] fields = entry.split(",");
                    found.add(new ProductDetails(product.productId, fields[0], Long.parseLong(fields[1]), fields[2]));
                }
            }
            listener.onProductDetailsResponse(new BillingResult(code), new QueryProductDetailsResult(found));
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code = answerCode();
        if (code == BillingResponseCode.OK) {
            mainHandler.post(() -> {
                if (flowAnswer == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                List<String> products = new ArrayList<>();
                for (BillingFlowParams.ProductDetailsParams details : params.productDetailsParamsList) {
                    products.add(details.productDetails.getProductId());
                }
                Purchase purchase = new Purchase(products, flowAnswer, UUID.randomUUID().toString(), false);
                held.put(purchase.getPurchaseToken(), purchase);
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            });
        }
        return new BillingResult(code);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final int code = answerCode();
        // Ignores the product type in params and returns every held purchase, whereas the library
        // returns only purchases of the type asked for.
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(code),
            code == BillingResponseCode.OK ? new ArrayList<>(held.values()) : new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            final int code = answerCode(params.purchaseToken);
            if (code == BillingResponseCode.OK) {
                held.get(params.purchaseToken).acknowledged = true;
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(code));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> {
            final int code = answerCode(params.purchaseToken);
            if (code == BillingResponseCode.OK) {
                held.remove(params.purchaseToken);
            }
            listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
        });
    }

    /** A client that is not ready answers SERVICE_DISCONNECTED everywhere. */
    private int answerCode() {
        return isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /** Like answerCode, and ITEM_NOT_OWNED for a token the store does not hold. */
    private int answerCode(String purchaseToken) {
        return isReady() && !held.containsKey(purchaseToken) ? BillingResponseCode.ITEM_NOT_OWNED : answerCode();
    }
}
