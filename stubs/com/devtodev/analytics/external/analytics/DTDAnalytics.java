// Stands in for devtodev's analytics, which is not served and whose servers can't be reached:
// it logs to Logcat what it is given.
package com.devtodev.analytics.external.analytics;

import android.util.Log;

public final class DTDAnalytics {
    public static final DTDAnalytics INSTANCE = new DTDAnalytics();

    public void realCurrencyPayment(String orderId, double price, String productId, String currencyCode) {
        Log.i("DTDAnalytics", String.format("realCurrencyPayment orderId=%s price=%s productId=%s currencyCode=%s",
            orderId, price, productId, currencyCode));
    }
}
