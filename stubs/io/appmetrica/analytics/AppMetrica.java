// Stands in for AppMetrica, whose dependencies are not served and whose servers can't be reached:
// it logs to Logcat what it is given.
package io.appmetrica.analytics;

import android.util.Log;

public final class AppMetrica {
    public static void reportRevenue(Revenue revenue) {
        Log.i("AppMetrica", String.format("reportRevenue priceMicros=%d currency=%s productID=%s quantity=%d payload=%s receipt.data=%s",
            revenue.priceMicros, revenue.currency, revenue.productID, revenue.quantity, revenue.payload, revenue.receipt.data));
    }
}
