package sg.bigo.ads.common.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskRunner {

    // One thread per type, so tasks of the same type run one after another.
    private static final Map<Integer, ExecutorService> executors = new ConcurrentHashMap<>();

    // Returns at once; the runnable runs on the type's background thread.
    public static void post(int type, Runnable runnable) {
        executors.computeIfAbsent(type, key -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "TaskRunner-" + key);
            thread.setDaemon(true);
            return thread;
        })).execute(runnable);
    }
}
