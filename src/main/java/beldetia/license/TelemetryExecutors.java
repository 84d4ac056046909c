/*
 * Runs telemetry work on two single-thread daemon executors: a per-instance scheduler for the
 * initial user-data collection and the periodic license-usage and unsent-user-data jobs, and a
 * static executor, shared by all instances, for one-off tasks from runTask.
 * startScheduledExecutorService and addShutDownHookTask each take effect only on their first call
 * per instance. At JVM shutdown the hook stops the scheduler, runs the given task and waits for
 * its future, then stops the shared executor.
 */
package beldetia.license;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class TelemetryExecutors {

    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    /**
     * Set after the first scheduling so later calls return at once.
     */
    private boolean started = false;

    private boolean addedShutdownHook = false;

    ScheduledFuture<?> sendingUnsentUserData;

    /**
     * One counter serves both thread factories, so name suffixes are unique across scheduler and
     * worker threads but not consecutive per prefix, e.g. telemetry-thread-1 then
     * telemetry-scheduler-thread-2.
     */
    private static final AtomicInteger telemetryThreadId = new AtomicInteger(0);

    private final ScheduledExecutorService schedulerExecutorService = Executors.newSingleThreadScheduledExecutor(
            getDaemonThreadFactory("telemetry-scheduler-thread")
    );

    private static final ExecutorService executorService =
            Executors.newSingleThreadExecutor(getDaemonThreadFactory("telemetry-thread"));

    private static ThreadFactory getDaemonThreadFactory(String threadNamePrefix) {
        return r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(String.format("%s-%s", threadNamePrefix, telemetryThreadId.incrementAndGet()));
            // Daemon threads do not keep the JVM running; remaining work is handled by the
            // shutdown hook.
            t.setDaemon(true);
            return t;
        };
    }

    public void startScheduledExecutorService(
            Runnable userDataCollect, Runnable licenseUsageCollect, Runnable sendUnsentUserData
    ) {
        if (started) {
            return;
        }
        // Runs once, immediately; on this single thread it completes before either periodic job,
        // whose first runs come 100 s and 50 s later.
        schedulerExecutorService.execute(userDataCollect);
        schedulerExecutorService.scheduleAtFixedRate(
                licenseUsageCollect,
                TelemetryPropertiesProvider.LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS,
                TelemetryPropertiesProvider.LICENSE_USAGE_COLLECT_PERIOD_MS,
                TimeUnit.MILLISECONDS
        );
        // Optional: with null no unsent-data job exists and the field stays null; under
        // scheduleAtFixedRate an exception thrown by one run suppresses all later runs of that
        // job.
        sendingUnsentUserData = sendUnsentUserData == null ? null : schedulerExecutorService.scheduleAtFixedRate(
                sendUnsentUserData,
                TelemetryPropertiesProvider.USER_DATA_COLLECT_INITIAL_DELAY_MS,
                TelemetryPropertiesProvider.USER_DATA_COLLECT_PERIOD_MS,
                TimeUnit.MILLISECONDS
        );
        started = true;
    }

    public void addShutDownHookTask(Callable<Future<?>> task) {
        if (addedShutdownHook) {
            return;
        }
        // The scheduler stops first so no new periodic runs begin; executorService closes last, in
        // finally, so anything the task submitted through runTask can complete while f.get()
        // waits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            shutdownExecutor(schedulerExecutorService);
            try {
                Future<?> f = task.call();
                if (f != null) {
                    f.get();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                shutdownExecutor(executorService);
            }
        }));
        addedShutdownHook = true;
    }

    /**
     * Orderly shutdown with up to 1 s wait, then interruption of running tasks with another 1 s
     * wait, about 2 s at most per executor; tasks still running are only logged.
     */
    private static void shutdownExecutor(ExecutorService executorToShutdown) {
        try {
            executorToShutdown.shutdown();
            if (!executorToShutdown.awaitTermination(1, TimeUnit.SECONDS)) {
                // might be forcing tasks shutdown
                executorToShutdown.shutdownNow();
                if (!executorToShutdown.awaitTermination(1, TimeUnit.SECONDS)) {
                    telemetryLogger.fine("Tasks didn't finish upon shutdown for executor: " + executorToShutdown);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null instead of throwing if submission fails, e.g. once the shutdown hook has closed
     * the executor; callers must handle null.
     */
    public Future<?> runTask(Runnable task) {
        try {
            return executorService.submit(task);
        } catch (Exception e) {
            telemetryLogger.log(Level.SEVERE, e, () -> "Cannot execute telemetry data collecting in background.");
            return null;
        }
    }

    /**
     * cancel(false) lets a run already in progress finish but stops further runs; does nothing if
     * no job was scheduled.
     */
    public void cancelSendingLocalUserData() {
        if (sendingUnsentUserData != null) {
            sendingUnsentUserData.cancel(false);
        }
    }
}
