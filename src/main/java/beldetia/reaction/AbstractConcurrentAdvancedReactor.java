/*
 * Validates the reactant iterators against the configuration, snapshots them with a private cached
 * copy of the config, and hands the subclass's launch method to an async composite task as its
 * body. Worker code reads the config through getThreadLocalConfig, so each thread gets its own
 * thread-safe clone of that copy. Callers drive the task through start, shutdownNow and
 * awaitTermination, and read its results once through iterator, which skips null results. Progress
 * and size stay empty or unknown until the main task is done. The nested helpers turn reactant
 * iterators into indexed alternative lists and step through index vectors over them.
 */
package beldetia.reaction;

import beldetia.common.util.AbstractIterator;
import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

/**
 * Base class for combinatorial and sequential {@code AdvancedReactor} implementations.
 *
 */
abstract class AbstractConcurrentAdvancedReactor implements AdvancedReactor {

    /**
     * Produces the asynchronous result iterator built by launch; iterator, progress and size all
     * read it through get.
     */
    private final AsyncCompositeTask<AsyncCompositeTask.AsyncIterator<AdvancedReactorResult>> mainTask;
    /**
     * Created lazily on the first get in each thread, from the config copy made in the
     * constructor.
     */
    private final ThreadLocal<ReactorConfig> threadLocalConfig;
    protected final ProgressMonitor progressMonitor;
    private boolean iteratorCreated;

    AbstractConcurrentAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants, ReactorConfig config,
                                      ProgressMonitor progressMonitor) throws ReactionException {
        // The license is checked before any argument validation.
        config.checkLicense();
        // Nulls are checked one by one so the message can name the failing index; this runs before
        // the count check.
        for (int i = 0; i < reactants.size(); i++) {
            if (reactants.get(i) == null) {
                throw new ReactionException("Reactant iterator is null. Index=" + i);
            }
        }
        if (reactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants. Expected=" + config.getReactantCount() + ", actual="
                                        + reactants.size());
        }
        // Snapshot taken so later changes to the caller's list do not reach launch.
        List<SizedIterator<Molecule>> copyOfReactants = List.copyOf(reactants);
        // Cloned and cached once here, so every per-thread clone comes from one prepared copy and
        // the caller's config is left as it was.
        ReactorConfig copyOfConfig = config.clone();
        copyOfConfig.ensureDataIsCached();
        // Parallelism is read from the config passed in, not from the copy.
        mainTask = AsyncCompositeTask.of(config.getOptions().getParallelism(), () -> launch(copyOfReactants));
        threadLocalConfig = ThreadLocal.withInitial(copyOfConfig::threadsafeClone);
        this.progressMonitor = progressMonitor;
    }

    /**
     * Runs as the main task's body and must return the iterator that yields the results.
     */
    abstract AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactantIterators);

    final ReactorConfig getThreadLocalConfig() {
        return threadLocalConfig.get();
    }

    @Override
    public final void start() {
        mainTask.start();
    }

    @Override
    public final SizedIterator<AdvancedReactorResult> iterator() {
        // Single use: a second call throws even if the first iterator was never consumed.
        if (iteratorCreated) {
            throw new IllegalStateException("Iterator already created.");
        }
        iteratorCreated = true;
        AsyncCompositeTask.AsyncIterator<AdvancedReactorResult> iterator = mainTask.get();
        
        class Impl extends AbstractIterator<AdvancedReactorResult> implements SizedIterator<AdvancedReactorResult> {

            @Override
            public SizeEstimate size() {
                return iterator.size();
            }

            @Override
            protected AdvancedReactorResult computeNext() {
                // Null results are skipped; the loop keeps pulling until a non-null result or
                // exhaustion.
                while (iterator.hasNext()) {
                    AdvancedReactorResult result = iterator.next();
                    if (result != null) {
                        return result;
                    }
                }
                return endOfData();
            }
            
        }
        return new Impl();
    }

    @Override
    public final OptionalDouble progress() {
        // Does not wait: until the main task is done the progress is unknown.
        return mainTask.isDone() ? mainTask.get().progress() : OptionalDouble.empty();
    }

    @Override
    public SizeEstimate size() {
        // Reports UNKNOWN until the main task is done, and the size of its result iterator after
        // that.
        return mainTask.isDone() ? mainTask.get().size() : SizeEstimate.UnknownSize.UNKNOWN;
    }

    @Override
    public final void shutdownNow() {
        mainTask.shutdownNow();
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return mainTask.awaitTermination(timeout, unit);
    }

    protected final AsyncCompositeTask.ProgressListener createReactProgressListener() {
        // Gives null when no monitor was supplied; otherwise each callback is forwarded as a REACT
        // phase update.
        return progressMonitor != null ? (c, s) -> progressMonitor.phaseAdvanced(Phase.REACT, c, s) : null;
    }

    /**
     * Represents a multi-dimensional space by the size of each dimension. The goal of
     * this class is to produce coordinate vectors one-by-one in lexicographical order.
     *
     */
    abstract static class AbstractReactantSetIterator<T> implements SizedIterator<List<T>> {

        private final List<ReactantAlternatives<T>> reactants;
        private final SizeEstimate size;
        /**
         * The current vector: slot i holds the alternative at indices[i], kept in step by
         * useNextAlternative.
         */
        private final List<T> next;
        private final int[] indices;
        private boolean hasNext;

        AbstractReactantSetIterator(List<ReactantAlternatives<T>> reactants, long inputCount) {
            reactants = List.copyOf(reactants);
            this.reactants = reactants;
            // With no slots, or any slot empty, the iterator yields nothing and indices and next
            // stay null.
            if (reactants.isEmpty() || reactants.stream().anyMatch(Collection::isEmpty)) {
                hasNext = false;
                indices = null;
                next = null;
            } else {
                hasNext = true;
                indices = new int[reactants.size()];
                next = new ArrayList<>(reactants.size());
                for (ReactantAlternatives<T> r: reactants) {
                    next.add(r.get(0));
                }
            }
            // The size is trusted as given by the caller, not derived from the alternatives.
            size = new SizeEstimate.ExactSize(inputCount);
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public List<T> next() {
            // Returns a copy, so the vector handed out is not changed by the advance that follows.
            ArrayList<T> result = new ArrayList<>(next);
            hasNext = tryAdvanceReactants();
            return result;
        }

        @Override
        public SizeEstimate size() {
            return size;
        }

        final int reactantCount() {
            return indices.length;
        }

        /**
         * Moves to the next vector and returns false once no vector is left; next() stores the
         * result in hasNext.
         */
        abstract boolean tryAdvanceReactants();

        /**
         * Advances the given reactant to its next alternative.
         * @param reactant Index of the reactant that will get its next alternative.
         * @param circularMode If enabled, moves to the first alternative then returns false.
         * @return Returns false     when whole sequence ended, or when advancing in circular mode from
         *                           the last element to the first one.
         *         Returns true  otherwise.
         */
        final boolean useNextAlternative(int reactant, boolean circularMode) {
            ReactantAlternatives<T> alternatives = reactants.get(reactant);
            // Example: with three alternatives at index 2, newIndex is 3, which equals the size;
            // in circular mode the slot wraps to 0 and the method returns false, otherwise it
            // returns false and the slot stays at 2.
            int newIndex = indices[reactant] + 1;
            boolean reachedTheEnd = newIndex == alternatives.size();
            if (reachedTheEnd) {
                if (!circularMode) {
                    // The whole sequence ended.
                    return false;
                }
                newIndex = 0;
            }
            indices[reactant] = newIndex;
            next.set(reactant, alternatives.get(newIndex));
            return !reachedTheEnd;
        }

    }

    /**
     * Represents the set of {@code Reactant} or {@code ThreadsafeReactant} possible for
     * a certain reactant position.
     *
     */
    protected static final class ReactantAlternatives<T> extends AbstractList<T> {

        private final Object[] values;

        ReactantAlternatives(Iterator<T> iterator) {
            // The whole iterator is drained at construction in encounter order, and null elements
            // are dropped: a, null, b gives size 2.
            Spliterator<T> spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED);
            values = StreamSupport.stream(spliterator, false)
                                  .filter(Objects::nonNull)
                                  .toArray();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get(int index) {
            return (T) values[index];
        }

        @Override
        public int size() {
            return values.length;
        }

    }

}
