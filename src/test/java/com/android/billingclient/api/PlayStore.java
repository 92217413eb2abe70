package com.android.billingclient.api;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/** For tests alone: sets what the stand-in billing service answers and holds. */
public final class PlayStore {

    public static void reset() {
        BillingClient.flowAnswer = Purchase.PurchaseState.UNSPECIFIED_STATE;
        BillingClient.held.clear();
    }

    /** Purchase flows end in a purchase in this state: PURCHASED is paid. */
    public static void answerFlows(int purchaseState) {
        BillingClient.flowAnswer = purchaseState;
    }

    public static Purchase hold(String productId, boolean acknowledged) {
        Purchase purchase = new Purchase(Collections.singletonList(productId), Purchase.PurchaseState.PURCHASED,
            UUID.randomUUID().toString(), acknowledged);
        BillingClient.held.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    public static Collection<Purchase> held() {
        return BillingClient.held.values();
    }

    /** Adds a product to the catalog, as "name,price in micros,currency". */
    public static void list(String productId, String entry) {
        BillingClient.catalog.setProperty(productId, entry);
    }
}
