// Stands in for AppMetrica (see AppMetrica): a revenue to report. Each class is its own builder.
package io.appmetrica.analytics;

import java.util.Currency;

/**
 * Holds a revenue for AppMetrica.reportRevenue to log.
 */
public final class Revenue {
    final long priceMicros;
    final Currency currency;
    String productID;
    int quantity;
    Receipt receipt;
    String payload;

    private Revenue(long priceMicros, Currency currency) {
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public static Revenue newBuilder(long priceMicros, Currency currency) {
        return new Revenue(priceMicros, currency);
    }

    public Revenue withProductID(String productID) {
        this.productID = productID;
        return this;
    }

    public Revenue withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public Revenue withReceipt(Receipt receipt) {
        this.receipt = receipt;
        return this;
    }

    public Revenue withPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public Revenue build() {
        return this;
    }

    public static final class Receipt {
        String data;

        public static Receipt newBuilder() {
            return new Receipt();
        }

        public Receipt withData(String data) {
            this.data = data;
            return this;
        }

        /**
         * The signature is dropped here, unlike AppMetrica, whose receipt keeps it.
         */
        public Receipt withSignature(String signature) {
            return this;
        }

        public Receipt build() {
            return this;
        }
    }
}
