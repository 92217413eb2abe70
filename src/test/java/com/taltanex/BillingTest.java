/*
 * Drives Billing against the stub billing client under Robolectric, with PlayStore setting before
 * each test what the store answers and holds. The stub posts every answer to the main looper, so
 * each step that talks to the store is followed by idle() to run those answers. connect() does
 * this once, so the connection and what Billing fetches on it, its prices and the held purchases,
 * are done before a test asserts. The tests cover price caching, canceled and paid flows,
 * restoring held purchases, consuming, and polling a pending purchase.
 */
package com.taltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String REMOVE_ADS = "com.hc.cut.arcade.catchthecandy.noads";
    private static final String PREMIUM_SKIN = "com.hc.cut.arcade.catchthecandy.premiumskin";
    /**
     * These are the values getBillingState gives for a product with no flow on record and for one
     * whose flow has not yet finished, as the tests below expect.
     */
    private static final int NO_STATE = -2000;
    private static final int PROCESSING = -1000;

    private Activity activity;

    @Before
    public void setUp() {
        // PlayStore state is static and shared by every test, so it is reset before a new Billing
        // connects.
        PlayStore.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Billing connect() {
        Billing billing = new Billing(activity);
        idle();
        return billing;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log(String tag) {
        // Gives the first message logged under the tag; the paid-flow test reads each analytics
        // report this way.
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void connectingCachesProductDetails() {
        Billing billing = connect();
        // The catalog's entry for this product is 1990000 micros in USD, and 1990000 / 1,000,000
        // gives "1.99 USD". An id with no details gives "NO DATA".
        assertEquals("1.99 USD", billing.getFormattedPrice(REMOVE_ADS));
        assertEquals("NO DATA", billing.getFormattedPrice("com.example.unknown"));

        // The product is listed only after connecting, so its price is known only after
        // GetSingleInAppDetail's query is answered by idle(): 990000 micros gives "0.99 EUR".
        PlayStore.list("com.example.extra", "Extra,990000,EUR");
        billing.GetSingleInAppDetail("com.example.extra");
        idle();
        assertEquals("0.99 EUR", billing.getFormattedPrice("com.example.extra"));
    }

    @Test
    public void unpaidFlowEndsCanceled() {
        Billing billing = connect();
        billing.LaunchPurchaseFlow("com.example.unknown");
        idle();
        // A product with no cached details leaves no billing state, even after the looper has run.
        assertEquals(NO_STATE, billing.getBillingState("com.example.unknown"));

        billing.LaunchPurchaseFlow(REMOVE_ADS);
        // The state turns PROCESSING at once, before the stub's posted answer runs.
        assertEquals(PROCESSING, billing.getBillingState(REMOVE_ADS));
        idle();
        // The state ends as the answer's response code, and 1 is USER_CANCELED in the stub. The
        // product is also not owned.
        assertEquals(1, billing.getBillingState(REMOVE_ADS));
        assertEquals(0, billing.getPurchaseValue(REMOVE_ADS));
    }

    @Test
    public void paidFlowIsAcknowledgedCachedAndReported() {
        PlayStore.answerFlows(Purchase.PurchaseState.PURCHASED);
        Billing billing = connect();
        billing.LaunchPurchaseFlow(REMOVE_ADS);
        idle();

        assertEquals(0, billing.getBillingState(REMOVE_ADS));
        assertEquals(1, billing.getPurchaseValue(REMOVE_ADS));
        // The flow's purchase is the only one the store holds, so the first held purchase is that
        // one.
        assertTrue(PlayStore.held().iterator().next().isAcknowledged());
        // All three reports carry the same sale: 1990000 micros, which is 1.99 USD, and a quantity
        // of 1.
        assertTrue(log("AppMetrica").contains("priceMicros=1990000 currency=USD productID=" + REMOVE_ADS + " quantity=1"));
        assertTrue(log("DTDAnalytics").contains("price=1.99 productId=" + REMOVE_ADS + " currencyCode=USD"));
        assertTrue(log("TenjinSDK").contains("productName=" + REMOVE_ADS + " currencyCode=USD quantity=1 unitPrice=1.99"));
    }

    @Test
    public void restoreCachesAcknowledgedAndAcknowledgesTheRest() {
        PlayStore.hold(REMOVE_ADS, true);
        Purchase skin = PlayStore.hold(PREMIUM_SKIN, false);
        Billing billing = connect();

        assertEquals(1, billing.getPurchaseValue(REMOVE_ADS));
        assertEquals(1, billing.getPurchaseValue(PREMIUM_SKIN));
        // skin is the very object the stub marks when Billing acknowledges it, so its flag shows
        // that the restore acknowledged it.
        assertTrue(skin.isAcknowledged());
    }

    @Test
    public void consumeRemovesOnlyAnOwnedPurchase() {
        PlayStore.hold(REMOVE_ADS, true);
        Purchase skin = PlayStore.hold(PREMIUM_SKIN, true);
        Billing billing = connect();

        // No purchase of this id is held, so nothing is consumed. REMOVE_ADS is held and is
        // removed from the store once idle() runs.
        billing.consumeProduct("com.hc.cut.arcade.catchthecandy.premiumskin_2");
        billing.consumeProduct(REMOVE_ADS);
        idle();
        assertEquals(0, billing.getPurchaseValue(REMOVE_ADS));
        assertEquals(1, billing.getPurchaseValue(PREMIUM_SKIN));
        assertEquals(skin, PlayStore.held().iterator().next());
        assertEquals(1, PlayStore.held().size());
    }

    @Test
    public void pendingPurchaseIsPolledUntilNoLongerPending() throws InterruptedException {
        PlayStore.answerFlows(Purchase.PurchaseState.PENDING);
        Billing billing = connect();
        billing.LaunchPurchaseFlow(REMOVE_ADS);
        idle();
        assertEquals(PROCESSING, billing.getBillingState(REMOVE_ADS));
        // A pending answer leaves the state at PROCESSING and starts the polling thread.
        assertTrue(billing.pending_thread.isAlive());

        // The store no longer holds it as pending; the poll after 10 s sees that.
        PlayStore.reset();
        // The poll waits real time, so the loop sleeps, up to 20 s to cover the 10 s wait. It
        // idles on each round to run anything the poll posts to the main looper.
        long deadline = System.currentTimeMillis() + 20_000;
        while (billing.getBillingState(REMOVE_ADS) != NO_STATE && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(NO_STATE, billing.getBillingState(REMOVE_ADS));
    }
}
