/*
 * Dispatches Task objects either to a shared cached pool or to a single-thread executor created on
 * first use for each serial name and kept in SERIALS. A positive delay is served by a separate
 * scheduler thread that hands the task to its chosen executor once the delay ends, so within a
 * serial, order follows when each delay ends rather than when execute was called. execute is
 * synchronized, so two callers cannot both create an executor for the same new serial.
 */
package incredible.apps.screen.recorder.vtrim;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread after their delay. Tasks sharing a non-empty serial run one
 * after another on that serial's own thread; the others run in parallel.
 */
public final class BackgroundExecutor {
    private static final ExecutorService PARALLEL = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService DELAYER = Executors.newSingleThreadScheduledExecutor();
    /**
     * A plain HashMap; all access happens inside the synchronized execute.
     */
    private static final Map<String, ExecutorService> SERIALS = new HashMap<>();

    private BackgroundExecutor() {
    }

    public static synchronized void execute(final Task task) {
        ExecutorService target = PARALLEL;
        if (task.serial != null && !task.serial.isEmpty()) {
            target = SERIALS.get(task.serial);
            if (target == null) {
                target = Executors.newSingleThreadExecutor();
                SERIALS.put(task.serial, target);
            }
        }
        final Executor executor = target;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        };
        // Zero or negative delays queue at once; e.g. 200 waits on DELAYER's single thread for 200
        // ms, then queues on the target executor.
        if (task.delayMillis > 0) {
            DELAYER.schedule(new Runnable() {
                @Override
                public void run() {
                    executor.execute(run);
                }
            }, task.delayMillis, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(run);
        }
    }

    public abstract static class Task {
        final String id;
        final long delayMillis;
        final String serial;

        public Task(String id, long delayMillis, String serial) {
            this.id = id;
            this.delayMillis = delayMillis;
            this.serial = serial;
        }

        public abstract void execute();
    }
}
