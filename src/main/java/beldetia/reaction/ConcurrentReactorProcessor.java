package beldetia.reaction;

import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Wrapper class for AdvancedReactor and AdvancedReactorBuilder, supports evaluating cross-product like result compilation of
 * multi-component reactant series (see {@link #MODE_COMBINATORIAL}).
 */
@PublicApi
public class ConcurrentReactorProcessor {
    /**
     * Sequential execution mode: the reactants to consider are passed in a single flat list.
     */
    public static final int MODE_SEQUENTIAL = 0;
    /**
     * Combinatorial execution mode: reactions are executed on the combinations of the molecules
     * coming from the reactant iterators.
     */
    public static final int MODE_COMBINATORIAL = 1;

    private ReactorConfig config = null;
    private List<SizedIterator<Molecule>> reactantIterators = null;
    private AdvancedReactor.Mode mode = null;
    private AdvancedReactor advancedReactor = null;
    private Iterator<AdvancedReactor.AdvancedReactorResult> iterator = null;
    private Integer workerThreadCount = null;
    private AdvancedReactor.AdvancedReactorResult currentResult = null;
    private Queue<List<Molecule>> currentQueue = null;

    /**
     * Sets the Reactor object used for the reaction process. The internal Reactor object can no longer be altered by future calls
     * on the reactor instance the argument really is.
     *
     * @param reactor the reactor to use
     */
    public void setReactor(Reactor reactor) {
        // The config is cloned so later changes to the passed reactor do not reach this processor.
        // A worker thread count set earlier is applied to the clone, so this setter and
        // setWorkerThreadCount work in either order.
        this.config = reactor.config().clone();
        if (workerThreadCount != null) {
            this.config.getOptions().setParallelism(workerThreadCount);
        }
    }

    /**
     * Set an iterator for input molecules.
     * <p>
     * For exact behaviour, check the constants used for {@code mode}
     *
     * @param reactantIterators list of molecule stream for each component
     * @param mode              Type of operation, see constants ending with MODE.
     */
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode) throws ReactionException, IOException {
        // Each iterator is wrapped with an unknown size. The int mode is mapped to
        // AdvancedReactor.Mode, so callers pass MODE_SEQUENTIAL or MODE_COMBINATORIAL.
        this.reactantIterators = Arrays.stream(reactantIterators)
                .map(SizedIterator::withUnknownSize)
                .collect(Collectors.toList());
        this.mode = AdvancedReactor.Mode.fromLegacyIntValue(mode);
    }

    /**
     * Deprecated variant with no-op for the extra parameters
     * @deprecated please use the {@link #setReactantIterators(MoleculeIterator[], int)} variant
     * @param reactantIterators list of molecule stream for each component
     * @param mode              Type of operation, see constants ending with MODE.
     * @param cacheFormat       No-op
     * @param reservedMemorySize No-op
     * @param ignoreError       No-op
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException, IOException {
        setReactantIterators(reactantIterators, mode);
    }

    /**
     * A deprecated method that collects all reactant sets of the enumerator in memory and
     * processes them in sequential mode.
     * @deprecated please use the {@link #setReactantIterators(MoleculeIterator[], int)} variant
     * @param e the enumerator that provides the elements of the result set.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setReactantSetEnumerator(ReactantSetEnumeration e) {
        // An empty enumerator leaves no reactant iterators in sequential mode instead of failing.
        if (!e.hasNext()) {
            this.reactantIterators = List.of();
            this.mode = AdvancedReactor.Mode.SEQUENTIAL;
            return;
        }
        // The first array fixes the component count, with one builder per position. For example,
        // sets [A1,B1] and [A2,B2] become the iterators [A1,A2] and [B1,B2], which sequential mode
        // pairs again by position.
        List<Stream.Builder<Molecule>> streamBuilders = Arrays.stream(e.next())
                .map(mol -> Stream.<Molecule>builder().add(mol))
                .toList();
        while (e.hasNext()) {
            Molecule[] next = e.next();
            // Every later array must have the same length. On a mismatch the method throws before
            // any field is changed.
            if (next.length != streamBuilders.size()) {
                throw new IllegalArgumentException("Different sized arrays returned by " + ReactantSetEnumeration.class.getName());
            }
            for (int i = 0; i < next.length; i++) {
                streamBuilders.get(i).add(next[i]);
            }
        }
        this.reactantIterators = streamBuilders.stream()
                .map(b -> b.build().collect(Collectors.toList()))
                .map(SizedIterator::of)
                .collect(Collectors.toList());
        this.mode = AdvancedReactor.Mode.SEQUENTIAL;
    }

    /**
     * Initializes the resources required to calculate the next reaction product
     *
     * @throws ReactionException The reactor or the reactant iterators are not set.
     */
    public void initialize() throws ReactionException {
        // Only the first call builds the reactor. Once it exists, later calls to setReactor or
        // setReactantIterators no longer affect this instance.
        if (advancedReactor != null) {
            return;
        }
        if (config == null) {
            throw new ReactionException("Reactor is not set.");
        }
        if (reactantIterators == null) {
            throw new ReactionException("Reactant iterators are not set.");
        }
        this.advancedReactor = AdvancedReactorBuilder.createConcurrentReactor(reactantIterators, mode, config);
        this.iterator = advancedReactor.iterator();
    }

    /**
     * Evaluates the next element of the result set, but the individual elements of the result
     * are returned one-by-one.
     *
     * @return the next element of the result set
     * @throws ReactionException something went wrong during computation
     */
    public Molecule[] react() throws ReactionException {
        // Each call hands out one product set of the current result. The queue holds the sets not
        // yet returned.
        if (currentQueue == null || currentQueue.isEmpty()) {
            readNextResult();
            if (currentResult == null) {
                return null;
            }
            // readNextResult skips empty results, so this queue has at least one element and
            // remove() cannot throw.
            currentQueue = new ArrayDeque<>(currentResult.products());
        }
        return currentQueue.remove().toArray(new Molecule[0]);
    }

    /**
     * Evaluates and returns the next element of the result set.
     * The call will ignore any state remaining in the reaction queue from a previous call to react().
     *
     * @return the next element of the result set or null if no more elements are retrievable.
     * @throws ReactionException evaluating the result set did not work out
     */
    public List<Molecule[]> reactNext() throws ReactionException {
        // readNextResult clears currentQueue, so product sets left over from react() are dropped.
        readNextResult();
        if (currentResult == null) {
            return null;
        }
        return currentResult.products().stream()
                .map(p -> p.toArray(new Molecule[0]))
                .collect(Collectors.toList());
    }

    /**
     * Invokes AdvancedReactor.next() until a non-empty result appears, or end of iterator
     *
     * @throws ReactionException Reaction failed for some reason
     */
    private void readNextResult() throws ReactionException {
        initialize();
        // Loops past results with no products. The queue is reset on every pass, so stale sets
        // never mix with a new result.
        do {
            this.currentQueue = null;
            if (!iterator.hasNext()) {
                this.currentResult = null;
                return;
            }
            this.currentResult = iterator.next();
        } while (currentResult.isEmpty());
    }

    /**
     * Returns the reactants of the most recently read result, or null before the first read and
     * after the end.
     */
    public Molecule[] getReactants() {
        return currentResult == null ? null : currentResult.reactants().toArray(new Molecule[0]);
    }

    /**
     * The number of worker threads under the hood.
     *
     * @param workerThreadCount The number of worker threads.
     */
    public void setWorkerThreadCount(int workerThreadCount) {
        this.workerThreadCount = workerThreadCount;
        // Without a reactor yet, the value is kept and applied later by setReactor.
        if (config != null) {
            config.getOptions().setParallelism(workerThreadCount);
        }
    }

    /**
     * Returns the estimated progress on the reaction, or -1 if the progress is unknown
     * or the reactor is not initialized yet.
     *
     * @return the current progress
     */
    public double getProgress() {
        // Returns -1 both before initialize() and when the reactor reports no progress.
        return advancedReactor != null ? advancedReactor.progress().orElse(-1.0) : -1;
    }

    /**
     * Clean up some resources.
     * @param joinTimeout joinTimeout in milliseconds
     * @throws InterruptedException if the wait was interrupted
     * @throws ExecutionException if anything went wrong in the computation
     * @throws TimeoutException if the wait was timed out
     */
    public void cleanup(long joinTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        // Does nothing if initialize() never ran. Otherwise it stops the workers, then waits at
        // most joinTimeout milliseconds.
        if (advancedReactor != null) {
            advancedReactor.shutdownNow();
            advancedReactor.awaitTermination(joinTimeout, TimeUnit.MILLISECONDS);
        }
    }

}
