package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Reactor that supports parallel execution and multiple inputs.
 *
 */
public interface AdvancedReactor extends Iterable<AdvancedReactor.AdvancedReactorResult> {

    public static final double DEFAULT_TOLERANCE = 0.0001;

    /**
     * Combinatorial or sequential reaction of the ordered list of inputs.
     *
     */
    public enum Mode {

        /**
         * Generates the combinations of the reactant sets in lexicographical order; the last
         * reactant changes fastest. If any reactant set is empty, no combination is generated.
         *
         */
        COMBINATORIAL,

        /**
         * Iterates over reactant sets one-by-one.
         *
         */
        SEQUENTIAL;

        /**
         * Legacy mapping is 0 to SEQUENTIAL and 1 to COMBINATORIAL. Any other value throws
         * IllegalArgumentException.
         */
        static Mode fromLegacyIntValue(int intValue) {
            switch (intValue) {
                case 0:
                    return SEQUENTIAL;
                case 1:
                    return COMBINATORIAL;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
        }

    }

    public interface ProductSet extends List<Molecule> {}

    public interface AdvancedReactorResult {

        /**
         * Returns the sequence of reactants.
         *
         * @return Reactants.
         *
         */
        List<Molecule> reactants();

        /**
         * @return This object does not refer to valid result.
         *         Either errors occurred, or products rejected due to special conditions.
         *
         */
        boolean isEmpty();

        /**
         * @return List of possible product sets.
         *
         */
        List<ProductSet> products();

    }

    /**
     * PREPROCESS is reported while reactant positions are prepared, and REACT while reactant sets
     * are reacted.
     */
    public enum Phase {PREPROCESS, REACT}

    @FunctionalInterface
    public interface ProgressMonitor {

        /**
         * Progress tracking method. Even though the size is not always exactly known, it is a hint
         * for completeness to inform user that something is happening.
         *
         * @param phase    Current computation phase.
         * @param finished Number of finished work units. Monotonously increasing.
         * @param size     Estimated size of the total work amount. It could increase based on current
         *                 estimations, but never decrease.
         *
         */
        void phaseAdvanced(Phase phase, long finished, SizeEstimate size);

    }

    /**
     * Executes a reaction for the given set of reactants and returns the first successful result.
     *
     * @param reactants:
     *                Molecules that are going to take part in the reaction in a given order.
     *                There should be as many reactants as reaction input patterns.
     *
     */
    public static Optional<ProductSet> reactFirst(Molecule reaction, Molecule... reactants) throws ReactionException {
        // Options are left null. List.of rejects null reactants with NullPointerException.
        return reactFirst(reaction, null, List.of(reactants));
    }

    public static Optional<ProductSet> reactFirst(Molecule reaction, ReactorOptions options,
                                                  List<Molecule> reactants) throws ReactionException {
        // Runs on a single reactant set through SingleInputAdvancedReactor rather than the
        // concurrent reactors.
        return SingleInputAdvancedReactor.reactFirst(reactants, new ReactorConfig(reaction, options));
    }

    /**
     * Executes a reaction for the given set of reactants and returns all possible result.
     *
     * @param reactants:
     *                Molecules that are going to take part in the reaction in a given order.
     *                There should be as many reactants as reaction input patterns.
     *
     */
    public static List<ProductSet> reactAll(Molecule reaction, Molecule... reactants) throws ReactionException {
        return reactAll(reaction, null, List.of(reactants));
    }

    public static List<ProductSet> reactAll(Molecule reaction, ReactorOptions options,
                                            List<Molecule> reactants) throws ReactionException {
        // Uses the same single-input path as reactFirst, but returns every product set.
        return SingleInputAdvancedReactor.reactAll(reactants, new ReactorConfig(reaction, options));
    }

    /**
     * Builder facility for creating a reactor suitable for a single set of reactants.
     *
     */
    public static AdvancedReactorBuilder.ForSingleInput singleInput() {
        return new AdvancedReactorBuilder.ForSingleInput();
    }

    /**
     * Builder facility for creating instances of this interface for combinatorial runs.
     *
     */
    public static AdvancedReactorBuilder.ForParallel combinatorial() {
        // Shorthand for parallel with Mode.COMBINATORIAL.
        return parallel(Mode.COMBINATORIAL);
    }

    /**
     * Builder facility for creating instances of parallel run.
     *
     */
    public static AdvancedReactorBuilder.ForParallel parallel(Mode mode) {
        return new AdvancedReactorBuilder.ForParallel(mode);
    }

    /**
     * Starts or awake running process.
     *
     */
    public void start();

    /**
     * Returns prediction for upcoming results. Once the process finishes, the size will be exact.
     *
     * @return Prediction of the next count.
     *
     */
    public SizeEstimate size();

    /**
     * Returns a single-use iterator over the results.
     *
     * @return Single-use iterator.
     *
     * @implSpec Blocks the calling thread until it is possible to get the next item.
     *
     */
    @Override
    public SizedIterator<AdvancedReactorResult> iterator();

    /**
     * @implSpec Calls {@link Spliterators#spliteratorUnknownSize(java.util.Iterator, int)}.
     *
     */
    @Override
    default Spliterator<AdvancedReactorResult> spliterator() {
        // Each call consumes iterator(), which the concurrent reactors allow only once. A stream
        // and a spliterator therefore cannot both be taken from one reactor.
        return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED);
    }

    /**
     * @implSpec Returns a sequential stream over this instance using {@link #spliterator()}.
     *
     */
    public default Stream<AdvancedReactorResult> stream() {
        // The stream is sequential. Parallel work happens inside the reactor, not in the stream.
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * @return Value between 0.0 and 1.0 if it is available. Empty {@code OptionalDouble} otherwise.
     *
     * @implSpec NaN is not allowed, OptionalDouble should be used instead.
     *           In some situations content of the upcoming array is unknown,
     *           so no meaningful progress value can be returned.
     *
     */
    public OptionalDouble progress();

    /**
     * Requests immediate stop of the task.
     *
     */
    public void shutdownNow();

    /**
     * Blocks caller until the framework gets to a terminated state.
     *
     * @param timeout:
     *                  Maximum time to wait for this reactor to enter terminated state.
     * @param unit:
     *                  Time unit of {@code timeout} parameter.
     * @return {@code true} if this executor terminated and
     *         {@code false} if the timeout elapsed before termination
     *
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

}
