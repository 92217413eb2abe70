// Stands in for the Play billing service (see BillingClient): a purchase the store made. The store has no key here, so it is unsigned.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(List<String> products, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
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

    /**
     * Always 1 here, whereas the library reads the quantity from the purchase JSON.
     */
    public int getQuantity() {
        return 1;
    }

    public String getOrderId() {
        return "GPA." + purchaseToken;
    }

    public String getOriginalJson() {
        return String.format("{\"orderId\":\"%s\",\"productIds\":[\"%s\"],\"purchaseState\":%d,\"purchaseToken\":\"%s\",\"quantity\":%d,\"acknowledged\":%b}",
            getOrderId(), String.join("\",\"", products), purchaseState, purchaseToken, getQuantity(), acknowledged);
    }

    /**
     * Empty here, whereas the library returns Play's signature of the JSON.
     */
    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
