/*
 * Checks that AttachmentManipulationEventProcessor attaches the log files present in the
 * activity's files directory to each Sentry event. Before each test, Sentry is started with the
 * processor and with a beforeSend hook that records the event's hint and drops the event, so
 * nothing is sent. attached(i) then reads the filenames back from the i-th recorded hint, in
 * capture order.
 */
package com.taltanex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.Sentry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttachmentManipulationEventProcessorTest {
    private final List<Hint> sent = new ArrayList<>();
    private Activity activity;

    @Before
    public void initSentry() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sentry.init(options -> {
            // A DSN must be set for Sentry to be enabled at all; no event reaches it, because
            // beforeSend drops every one.
            options.setDsn("http://key@127.0.0.1:9/1");
            options.addEventProcessor(new AttachmentManipulationEventProcessor(activity));
            // Runs after the event processors; dropping the event sends nothing.
            options.setBeforeSend((event, hint) -> {
                sent.add(hint);
                return null;
            });
        });
    }

    @After
    public void closeSentry() {
        // Closing lets the next test's init start Sentry afresh with its own activity and list.
        Sentry.close();
    }

    private void writeLog(String name) throws IOException {
        Files.write(new File(activity.getFilesDir(), name).toPath(), "log".getBytes());
    }

    private List<String> attached(int event) {
        List<String> names = new ArrayList<>();
        // captureMessage runs the event processors and beforeSend on the calling thread, so the
        // hint is in sent by the time the capture returns.
        for (Attachment attachment : sent.get(event).getAttachments()) {
            names.add(attachment.getFilename());
        }
        return names;
    }

    @Test
    public void eventsCarryTheLogsThatExist() throws IOException {
        writeLog("curr.log");
        Sentry.captureMessage("only the current log");
        writeLog("prev.log");
        Sentry.captureMessage("both logs");

        assertEquals(Arrays.asList("curr.log"), attached(0));
        // The second event lists prev.log ahead of curr.log even though curr.log was written
        // first, so the expected order is the processor's and not the write order.
        assertEquals(Arrays.asList("prev.log", "curr.log"), attached(1));
    }
}
