/*
 * Builds an ad's tracker configuration by filling four inherited tracker lists and a parameter
 * store from constructor arguments. Loading is queued on the task runner, and more parameters can
 * be merged later in bulk.
 */
package sg.bigo.ads.core.tracking;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;

import sg.bigo.ads.api.core.AdData;
import sg.bigo.ads.common.concurrent.TaskRunner;
import sg.bigo.ads.common.utils.CollectionUtils;

public class TrackerConfig extends BaseTrackerConfig {

    // Hands the actual load off to the task runner instead of the caller's thread.
    public void loadWithContext(final Context context, final boolean followRedirects) {
        TaskRunner.post(1, new Runnable() {
            @Override
            public final void run() {
                // loadWithContext returns before this runs, so callers cannot assume loading has
                // finished when it returns.
                TrackerConfig.this.loadNow(context, followRedirects);
            }
        });
    }

    public TrackerConfig(AdData adData, Tracker[] firstTrackers, Tracker[] secondTrackers, Tracker[] thirdTrackers, Tracker[] fourthTrackers, Map<String, String> map) {
        super(adData);
        // Null arrays make Arrays.asList throw NullPointerException, so every tracker array must
        // be non-null, though it may be empty.
        this.firstTrackers.addAll(Arrays.asList(firstTrackers));
        this.secondTrackers.addAll(Arrays.asList(secondTrackers));
        this.thirdTrackers.addAll(Arrays.asList(thirdTrackers));
        this.fourthTrackers.addAll(Arrays.asList(fourthTrackers));
        // Unlike putParams, there is no emptiness guard here, so a null map throws.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            putParam(entry.getKey(), entry.getValue());
        }
    }

    public final void putParams(Map<String, String> map) {
        // Maps that CollectionUtils reports as empty are skipped without touching existing
        // parameters.
        if (!CollectionUtils.isEmpty(map)) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                putParam(entry.getKey(), entry.getValue());
            }
        }
    }
}
