package beldetia.reaction.util;

import beldetia.common.util.AbstractIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A utility for performing computations in parallel
 * from within other parallel computations.
 * <p>
 * It is useful when parallel tasks spawn new subtasks and
 * and any thread needs to wait for their result,
 * therefore using {@link ForkJoinTask}s
 * risks getting into a deadlock.
 * <p>
 * {@code AsyncCompositeTask} guarantees that
 * all threads from its internal {@link ForkJoinPool} can use {@link ForkJoinTask#join()}
 * ({@link ForkJoinPool#managedBlock(ForkJoinPool.ManagedBlocker) managedBlock()})
 * if there is no remaining CPU-bound work.
 * @param <T> the type of the result
 */
public final class AsyncCompositeTask<T> {

    private static final System.Logger logger = System.getLogger(AsyncCompositeTask.class.getName());

    /**
     * {@link #forkSubtasks(SizedIterator, int, ProgressListener, AsyncCompositeTask.ThrowingFunction)}
     * merges input elements into groups to avoid excessive subtask overhead.
     * The size of each group is
     * a multiple of the available parallelism.
     * This constant defines the multiplier.
     */
    /* package */ static final int GROUP_SIZE_MULTIPLIER = 10;

    /**
     * Set once from the constructor: the requested count, or the number of logical processors when
     * the request is zero or negative. It also sets the group size used by forkSubtasks.
     */
    private final int parallelism;
    /**
     * Stays null until start() runs. A non-null pool means the computation has been submitted.
     */
    private ForkJoinPool pool;
    /**
     * Cleared by get() after a successful join, so that later calls return the cached result.
     */
    private ForkJoinTask<T> task;
    private T result;
    private boolean forcedShutdown;

    /**
     * Creates a new instance that is backed by a pool
     * with as many threads as CPU cores.
     * @param task the computation to run when {@link #start()} is called
     * @param <T> the type of the result
     */
    public static <T> AsyncCompositeTask<T> of(Callable<T> task) {
        return new AsyncCompositeTask<>(0, task);
    }

    /**
     * Creates a new instance
     * @param parallelism
     * If positive, uses the given number of threads.
     * Otherwise, uses as many threads as there are logical CPU cores.
     * @param task the computation to run when {@link #start()} is called
     * @param <T> the type of the result
     */
    public static <T> AsyncCompositeTask<T> of(int parallelism, Callable<T> task) {
        return new AsyncCompositeTask<>(parallelism, task);
    }

    private AsyncCompositeTask(int parallelism, Callable<T> task) {
        this.parallelism = parallelism > 0 ? parallelism : Runtime.getRuntime().availableProcessors();
        this.task = ForkJoinTask.adapt(task);
    }

    /**
     * Applies a user-specified function to all elements of {@code input}
     * on all available threads.
     * When the returned iterator is traversed, it waits until
     * the next result is available.
     * <p>
     * The input is read in groups whose size is a small multiple of the parallelism,
     * and only a limited number of groups is read ahead of the processing.
     * <p>
     * <b>Preconditions:</b><br>
     * This method must be called from a task enqueued in an {@link AsyncCompositeTask}
     * to prevent deadlocks.
     * <p>
     * @param input an iterator whose elements are distributed to worker threads
     * @param function a user-specified function that is invoked for elements of input
     * @return
     * an iterator containing the results of the invocations that did not throw
     */
    public static <T, R> AsyncIterator<R> forkSubtasks(Iterator<T> input, ThrowingFunction<T, R> function) {
        return forkSubtasks(SizedIterator.withUnknownSize(input), Integer.MAX_VALUE, null, function);
    }

    /**
     * Applies a user-specified function to all elements of {@code input}
     * on all available threads.
     * When the returned iterator is traversed, it waits until
     * the next result is available.
     * <p>
     * The input is read in groups whose size is a small multiple of the parallelism,
     * and only a limited number of groups is read ahead of the processing.
     * <p>
     * <b>Preconditions:</b><br>
     * This method must be called from a task enqueued in an {@link AsyncCompositeTask}
     * to prevent deadlocks.
     * <p>
     * @param input an iterator whose elements are distributed to worker threads
     * @param function a user-specified function that is invoked for elements of input
     * @return
     * an iterator containing the results of the invocations that did not throw
     */
    public static <T, R> AsyncIterator<R> forkSubtasks(SizedIterator<T> input, ThrowingFunction<T, R> function) {
        return forkSubtasks(input, Integer.MAX_VALUE, null, function);
    }

    /**
     * Applies a user-specified function to all elements of {@code input}
     * on all available threads.
     * When the returned iterator is traversed, it waits until
     * the next result is available.
     * <p>
     * The input is read in groups whose size is a small multiple of the parallelism,
     * and only a limited number of groups is read ahead of the processing.
     * <p>
     * The number of stored groups influences the memory use of the resulting iterator.
     * For example, if MAX_VALUE is specified,
     * the total number of elements in the stored groups
     * (and the extra memory consumption) might be equal to the size of the input.
     * <p>
     * <b>Preconditions:</b><br>
     * This method must be called from a task enqueued in an {@link AsyncCompositeTask}
     * to prevent deadlocks.
     * <p>
     * @param input an iterator whose elements are distributed to worker threads
     * @param resultQueueSizeMultiplier
     * if MAX_VALUE is specified, the queue of ready results (internal buffer) is unlimited;
     * otherwise, the internal buffer holds at most
     * {@code max(1, round(resultQueueSizeMultiplier / }{@value GROUP_SIZE_MULTIPLIER}{@code ))}
     * groups of {@code parallelism * }{@value GROUP_SIZE_MULTIPLIER} elements.
     * @param function a user-specified function that is invoked for elements of input
     * @return
     * an iterator containing the results of the invocations that did not throw
     */
    public static <T, R> AsyncIterator<R> forkSubtasks(
            Iterator<T> input, int resultQueueSizeMultiplier, ThrowingFunction<T, R> function
    ) {
        return forkSubtasks(SizedIterator.withUnknownSize(input), resultQueueSizeMultiplier, null, function);
    }

    /**
     * Applies a user-specified function to all elements of {@code input}
     * on all available threads.
     * When the returned iterator is traversed, it waits until
     * the next result is available.
     * <p>
     * The input is read in groups whose size is a small multiple of the parallelism,
     * and only a limited number of groups is read ahead of the processing.
     * <p>
     * The number of stored groups influences the memory use of the resulting iterator.
     * For example, if MAX_VALUE is specified,
     * the total number of elements in the stored groups
     * (and the extra memory consumption) might be equal to the size of the input.
     * <p>
     * <b>Preconditions:</b><br>
     * This method must be called from a task enqueued in an {@link AsyncCompositeTask}
     * to prevent deadlocks.
     * <p>
     * @param input an iterator whose elements are distributed to worker threads
     * @param resultQueueSizeMultiplier
     * if MAX_VALUE is specified, the queue of ready results (internal buffer) is unlimited;
     * otherwise, the internal buffer holds at most
     * {@code max(1, round(resultQueueSizeMultiplier / }{@value GROUP_SIZE_MULTIPLIER}{@code ))}
     * groups of {@code parallelism * }{@value GROUP_SIZE_MULTIPLIER} elements.
     * @param function a user-specified function that is invoked for elements of input
     * @return
     * an iterator containing the results of the invocations that did not throw
     */
    public static <T, R> AsyncIterator<R> forkSubtasks(
            SizedIterator<T> input, int resultQueueSizeMultiplier, ThrowingFunction<T, R> function
    ) {
        return forkSubtasks(input, resultQueueSizeMultiplier, null, function);
    }

    /**
     * Every other forkSubtasks overload delegates here. progressListener may be null. When it is
     * set, it is called once per input element from whichever worker thread finishes that element.
     * Calls can overlap, and their counts can arrive out of order.
     */
    public static <T, R> AsyncIterator<R> forkSubtasks(
            SizedIterator<T> input, int resultQueueSizeMultiplier, ProgressListener progressListener,
            ThrowingFunction<T, R> function
    ) {
        // The calling thread's type tells which composite task owns it. Any thread outside such a
        // pool gets null here and is rejected.
        AsyncCompositeTask<?> task = WorkerThread.currentCompositeTask();
        if (task == null) {
            throw new IllegalStateException(
                    "This method must be called from a task running in an " +
                    AsyncCompositeTask.class.getSimpleName()
            );
        }

        // Note: The input is divided into groups of elements
        // so that each group holds GROUP_SIZE_MULTIPLIER elements per thread.
        // This avoids excessive overhead when the input has many elements
        int groupSize = task.parallelism * GROUP_SIZE_MULTIPLIER;
        // For example, a multiplier of 25 gives round(2.5) = 3 groups, and 4 gives round(0.4) = 0,
        // which is raised to 1. MAX_VALUE selects an unbounded queue. With parallelism 8 each
        // group holds 80 elements.
        int groupQueueSize = resultQueueSizeMultiplier == Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : Math.max(1, Math.round((float)resultQueueSizeMultiplier / GROUP_SIZE_MULTIPLIER));
        return new LazySubtaskIterator<>(input, groupSize, groupQueueSize, progressListener, function);
    }

    /**
     * Starts the computation specified upon creating the instance,
     * which then runs in parallel until
     * it is finished or forcefully shut down using {@link #shutdownNow()}.
     */
    public void start() {
        // Repeated calls do nothing, and once shutdownNow() has been called the computation can no
        // longer start.
        if(pool != null || forcedShutdown) {
            return;
        }

        // Async mode gives FIFO order to forked tasks that are never joined. The factory tags each
        // worker with this instance so forkSubtasks can find it.
        pool = new ForkJoinPool(parallelism, p -> new WorkerThread(this, p), null, true);
        try {
            pool.submit(task);
        } finally {
            // The submitted task and everything it forks still run. The pool only refuses new
            // outside submissions, so it terminates by itself once the work is done, which
            // awaitTermination relies on.
            pool.shutdown();
        }
    }

    /**
     * Tells whether {@link #get()} can be called without getting blocked.
     * Returns {@code false} if {@link #start()} was invoked, but computation has not yet finished.
     * @return
     * {@code false} if any other thread is currently executing the task
     */
    public boolean isDone() {
        return task == null || task.isDone();
    }

    /**
     * Blocks until the result becomes available
     * or throws an unchecked exception if the computation failed or was cancelled.
     * This call starts the computation if it hasn't started already.
     * @return the result produced by the computation
     */
    public T get() {
        if(task != null) {
            start();
            // join() rethrows failures and cancellations unchecked. task is cleared only on
            // success, so a failed computation throws again on every later get().
            result = task.join();
            task = null;
        }
        return result;
    }

    /**
     * Forcefully shuts down the computation.
     * Enqueued tasks that have not begun are cancelled.
     */
    public void shutdownNow() {
        forcedShutdown = true;
        if(pool != null) {
            pool.shutdownNow();
        } else if(task != null) {
            task.cancel(true);
        }
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // A shutdown before any start leaves no pool to wait for. In every other case this call
        // starts the computation if needed.
        if(pool == null && forcedShutdown) {
            return true;
        }
        start();
        return pool.awaitTermination(timeout, unit);
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {

        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ProgressListener {

        void onProgress(long processedCount, SizeEstimate.InexactSize size);
    }

    public interface AsyncIterator<T> extends SizedIterator<T> {

        long processedCount();

        /**
         * Empty while the size is unknown. Otherwise the value is clamped to between 0 and 1.
         */
        default OptionalDouble progress() {
            return size().ratioOf(this::processedCount);
        }
    }

    private static final class LazySubtaskIterator<T, R> extends AbstractIterator<R>
            implements AsyncIterator<R> {

        /**
         * Sentinel compared by identity after the last group. It is never iterated.
         */
        private static final Iterator<?> NO_MORE_GROUPS_MARKER = new AbstractIterator<>() {

            @Override
            protected Object computeNext() {
                throw new UnsupportedOperationException();
            }
        };

        private final int groupSize;
        private final ThrowingFunction<T, R> function;
        /**
         * Written by the InputReader on a worker thread and read by consumers and listeners. It
         * always holds an InexactSize, because exact sizes are stored as estimates.
         */
        private final AtomicReference<SizeEstimate.InexactSize> size;
        private final AtomicLong processedCount = new AtomicLong();
        private final ProgressListener progressListener;
        private final Semaphore groupsToFork;
        private final BlockingQueue<Iterator<R>> groups;
        /**
         * Touched only by the consuming thread.
         */
        private Iterator<R> currentGroup = Collections.emptyIterator();

        private LazySubtaskIterator(
                SizedIterator<T> input, int groupSize, int groupQueueSize, ProgressListener progressListener,
                ThrowingFunction<T, R> function
        ) {
            this.groupSize = groupSize;
            this.function = Objects.requireNonNull(function);
            groups = groupQueueSize == Integer.MAX_VALUE
                    ? new LinkedBlockingQueue<>()
                    : new ArrayBlockingQueue<>(groupQueueSize);
            this.progressListener = progressListener;
            size = new AtomicReference<>(input.size().toEstimated());
            // The semaphore allows the creation and storage of two more groups
            // than are processed at a given time
            groupsToFork = new Semaphore(2);
            // Forking only works as intended on a worker thread, which the caller check
            // guarantees. Reading starts at once, before the first next().
            new InputReader(Objects.requireNonNull(input)).fork();
        }

        @Override
        public long processedCount() {
            return processedCount.get();
        }

        @Override
        public SizeEstimate.InexactSize size() {
            return size.get();
        }

        @Override
        protected R computeNext() {
            try {
                while(!currentGroup.hasNext()) {
                    // Blocks until the reader queues a group or the end marker. A group can yield
                    // nothing when all its tasks failed, so the loop moves on to the next one.
                    Iterator<R> g = groups.take();
                    if(g == NO_MORE_GROUPS_MARKER) {
                        currentGroup = Collections.emptyIterator();
                        return endOfData();
                    }
                    currentGroup = g;
                }
                return currentGroup.next();
            } catch (InterruptedException e) {
                // Iterator methods cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }

        /**
         * Called exactly once per element, both for elements whose read threw and for every
         * Subtask (from finally). Otherwise the permit count would drift and the reader could
         * stall. With groupSize 80, permits are released at the 80th, 160th, ... element.
         */
        private void inputProcessed() {
            long processedCount = this.processedCount.incrementAndGet();
            if(processedCount % groupSize == 0) {
                groupsToFork.release();
            }
            if(progressListener != null) {
                progressListener.onProgress(processedCount, size.get());
            }
        }

        /**
         * Joins the tasks in their original order, so results keep input order within a group.
         * Groups are queued in read order, so the whole output follows input order, minus the
         * failed elements.
         */
        private static <T> Iterator<T> joinLazily(Collection<? extends ForkJoinTask<T>> input) {
            Queue<ForkJoinTask<T>> queue = new ArrayDeque<>(input);
            return new AbstractIterator<>() {
                @Override
                protected T computeNext() {
                    while(!queue.isEmpty()) {
                        try {
                            return queue.poll().join();
                        } catch (Exception e) {
                            logger.log(
                                    System.Logger.Level.INFO, "Exception during evaluation of parallel task", e
                            );
                        }
                    }
                    return endOfData();
                }
            };
        }

        private final class InputReader extends RecursiveAction {

            private final SizedIterator<T> input;

            private InputReader(SizedIterator<T> input) {
                this.input = input;
            }

            @Override
            protected void compute() {
                // Once an exact size has been seen, the input is no longer asked for its size.
                boolean exactSize = false;
                List<Subtask> tasks;
                int read;
                do {
                    // Waits for a permit so reading cannot run far ahead of processing.
                    ForkJoinPoolUtil.safelyAcquire(groupsToFork);
                    tasks = new ArrayList<>();
                    for(read = 0; read < groupSize && input.hasNext(); read++) {
                        try {
                            tasks.add(new Subtask(input.next()));
                        } catch(Exception e) {
                            logger.log(System.Logger.Level.INFO, "Exception while reading input", e);
                            inputProcessed();
                        }
                    }

                    if(!exactSize) {
                        SizeEstimate s = input.size();
                        if(s instanceof SizeEstimate.InexactSize ineq) {
                            size.set(ineq);
                        } else {
                            exactSize = true;
                            size.set(s.toEstimated());
                        }
                    }

                    if (!tasks.isEmpty()) {
                        // Forked before queuing so the group computes while the consumer is still
                        // draining earlier groups.
                        tasks.forEach(ForkJoinTask::fork);
                        Iterator<R> nextGroup = joinLazily(tasks);
                        // May block when a bounded queue is full. It goes through managedBlock so
                        // the pool can compensate.
                        ForkJoinPoolUtil.safelyPut(groups, nextGroup);
                    }
                } while(read >= groupSize);

                // The unchecked cast is harmless because the marker is only compared, never
                // iterated.
                Iterator<R> noMoreGroups = (Iterator<R>)NO_MORE_GROUPS_MARKER;
                ForkJoinPoolUtil.safelyPut(groups, noMoreGroups);
            }
        }

        private final class Subtask extends RecursiveTask<R> {

            private T input;

            private Subtask(T input) {
                this.input = input;
            }

            @Override
            protected R compute() {
                try {
                    return function.apply(input);
                } catch(RuntimeException e) {
                    throw e;
                } catch(Exception e) {
                    // Convert checked exception to runtime
                    throw new RuntimeException(e);
                } finally {
                    // Drops the reference so the element can be collected while this task still
                    // sits in its group's queue.
                    input = null;
                    inputProcessed();
                }
            }
        }
    }

    private static final class WorkerThread extends ForkJoinWorkerThread {

        /**
         * Links the thread to the composite task that created its pool.
         */
        final AsyncCompositeTask<?> compositeTask;

        WorkerThread(AsyncCompositeTask<?> compositeTask, ForkJoinPool pool) {
            super(pool);
            this.compositeTask = compositeTask;
        }

        static AsyncCompositeTask<?> currentCompositeTask() {
            Thread t = currentThread();
            return t instanceof WorkerThread ? ((WorkerThread)t).compositeTask : null;
        }
    }
}
