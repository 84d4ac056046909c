/*
 * Runs lock, semaphore and queue operations so that a ForkJoinPool worker that must wait is
 * reported through managedBlock, letting the pool add a compensating thread instead of losing
 * parallelism. Each helper first tries a non-blocking variant and enters managedBlock only when
 * that fails.
 */
package beldetia.reaction.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;

class ForkJoinPoolUtil {

    static void safelyLock(Lock lock) {
        safelyBlock(lock::tryLock, lock::lockInterruptibly);
    }

    public static void safelyAcquire(Semaphore groupsToFork) {
        safelyBlock(groupsToFork::tryAcquire, groupsToFork::acquire);
    }

    static <T> void safelyPut(BlockingQueue<T> queue, T element) {
        // On a bounded queue that is full, offer fails and put then waits inside managedBlock.
        safelyBlock(() -> queue.offer(element), () -> queue.put(element));
    }

    static void safelyBlock(
            BooleanSupplier tryToCompleteWithoutBlocking,
            FailableRunnable<InterruptedException> completeWithBlocking
    ) {
        if(tryToCompleteWithoutBlocking.getAsBoolean()) {
            return;
        }

        // Lets a ForkJoinPool compensate for a worker thread
        // that blocks here
        try {
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {

                volatile boolean complete = false;

                @Override
                public boolean block() throws InterruptedException {
                    // The guard keeps the blocking call from running twice after isReleasable
                    // already completed it.
                    if(!complete) {
                        completeWithBlocking.run();
                        complete = true;
                    }
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    // A successful attempt here already performed the operation (took a permit,
                    // locked, enqueued), so caching it prevents block from repeating it.
                    return complete || (complete = tryToCompleteWithoutBlocking.getAsBoolean());
                }
            });
        } catch (InterruptedException e) {
            // Interruption while waiting surfaces as an unchecked exception, so callers need not
            // declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    interface FailableRunnable<E extends Throwable> {

        void run() throws E;
    }
}
