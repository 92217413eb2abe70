package com.taltanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import sg.bigo.ads.api.core.AdData;
import sg.bigo.ads.common.concurrent.TaskRunner;
import sg.bigo.ads.core.tracking.Tracker;
import sg.bigo.ads.core.tracking.TrackerConfig;

/**
 * Plays the game engine's part: sets up Sentry as the app does, then calls Billing and the tracker
 * config as the engine's scripts would, and prints what it gets. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The game writes its log; Sentry attaches it. No SENTRY_DSN: Sentry stays off.
        Files.write(new File(activity.getFilesDir(), "curr.log").toPath(), "game started\n".getBytes());
        String dsn = System.getenv("SENTRY_DSN");
        Sentry.init(options -> {
            options.setDsn(dsn == null ? "" : dsn);
            options.addEventProcessor(new AttachmentManipulationEventProcessor(activity));
        });
        System.out.println("Sentry event: " + Sentry.captureMessage("Example started"));

        String product = System.getProperty("product", "com.hc.cut.arcade.catchthecandy.noads");
        Billing billing = new Billing(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("price of " + product + ": " + billing.getFormattedPrice(product));
        billing.LaunchPurchaseFlow(product);
        System.out.println("billing state while the flow runs: " + billing.getBillingState(product));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("billing state after the flow: " + billing.getBillingState(product));
        System.out.println("owned: " + billing.getPurchaseValue(product));

        String tracker = System.getProperty("tracker");
        if (tracker != null) {
            Tracker[] none = new Tracker[0];
            TrackerConfig config = new TrackerConfig(new AdData() {
            }, new Tracker[]{new Tracker(tracker)}, none, none, none, Collections.singletonMap("source", "example"));
            config.loadWithContext(activity, true);
            // Tasks of one type run in order: this one ends after the load.
            CountDownLatch loaded = new CountDownLatch(1);
            TaskRunner.post(1, loaded::countDown);
            loaded.await();
        }
        Sentry.close();
    }
}
