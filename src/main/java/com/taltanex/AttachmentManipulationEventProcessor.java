/*
 * Attaches the app's previous and current log files from its internal files directory to each
 * Sentry event it processes, so reports carry recent logs. The Android context is held weakly, so
 * once it has been collected the event passes through without attachments.
 */
package com.taltanex;

import android.content.ContextWrapper;

import io.sentry.Attachment;
import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.SentryEvent;

import java.io.File;
import java.lang.ref.WeakReference;

public class AttachmentManipulationEventProcessor implements EventProcessor {

    private final WeakReference<ContextWrapper> context;

    public AttachmentManipulationEventProcessor(ContextWrapper contextWrapper) {
        context = new WeakReference<>(contextWrapper);
    }

    @Override
    public SentryEvent process(SentryEvent event, Hint hint) {

        final ContextWrapper contextWrapper = context.get();
        if (contextWrapper != null) {
            final String prevPath = contextWrapper.getFilesDir().getAbsolutePath() + "/prev.log";
            final String currPath = contextWrapper.getFilesDir().getAbsolutePath() + "/curr.log";

            final File prevFile = new File(prevPath);
            final File currFile = new File(currPath);
            // Each file is attached only if it exists when the event is processed, so a first run
            // with no earlier log adds just the current one.
            if(prevFile.exists())
                hint.addAttachment(new Attachment(prevPath));
            if(currFile.exists())
                hint.addAttachment(new Attachment(currPath));
        }

        return event;
    }
}
