// Stands in for Tenjin's SDK, which is not served and whose servers can't be reached: it logs to
// Logcat what it is given.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        return new TenjinSDK(apiKey);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        Log.i("TenjinSDK", String.format("transaction apiKey=%s productName=%s currencyCode=%s quantity=%d unitPrice=%s purchaseData=%s",
            apiKey, productName, currencyCode, quantity, unitPrice, purchaseData));
    }
}
