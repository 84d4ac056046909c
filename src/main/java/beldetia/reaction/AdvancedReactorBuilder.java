package beldetia.reaction;

import beldetia.reaction.util.SizedIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Base class of builders for implementation instances of
 * package's main interface {@link AdvancedReactor}.
 *
 *
 * @param <S> Self-referencing type parameter. This parameter solves the problem of having
 *            to override the methods of subclasses just to change their return type.
 */
@SuppressWarnings("unchecked")
public abstract class AdvancedReactorBuilder<S extends AdvancedReactorBuilder<S>> {

    /**
     * All settings start null. Only the reaction is required by buildConfig; the rest may stay
     * null.
     */
    private ReactorOptions options = null;
    private ImmutableReaction reaction = null;
    private Standardizer standardizer = null;
    private String licenseEnvironment = null;

    /**
     * Private, so only the nested ForSingleInput and ForParallel can extend this class.
     */
    private AdvancedReactorBuilder() {
    }

    /**
     * Sets a reaction by a mutable molecule.
     *
     * @param rxmol  Reaction to be reacted.
     * @return       Self.
     *
     * @see #reaction(ImmutableReaction)
     */
    public S reaction(Molecule rxmol) {
        this.reaction = ImmutableReaction.of(rxmol);
        return self();
    }

    /**
     * Sets an immutable reaction.
     *
     * @param reaction    Reaction to be reacted.
     * @return            Self.
     */
    public S reaction(ImmutableReaction reaction) {
        this.reaction = reaction;
        return self();
    }

    /**
     * Sets the reaction options.
     *
     * @param options    Non-null reaction options.
     * @return           Self.
     */
    public S options(ReactorOptions options) {
        // Options reject null here, while reaction, standardizer and license accept it.
        this.options = Objects.requireNonNull(options);
        return self();
    }

    /**
     * Sets product standardizer.
     *
     * @param standardizer    Optional standardizer.
     * @return                Self.
     */
    public S standardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        return self();
    }

    /**
     * Sets the optional license reference.
     *
     * @param licenseEnvironment    License reference to pass to the reactor.
     * @return                      Self.
     *
     * @see ReactorConfig#setLicenseEnvironment(String)
     */
    public S licenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
        return self();
    }

    /**
     * Creates the reactor instance using the current configuration.
     *
     * @return The reactor instance.
     *
     * @throws ReactionException    The reaction is missing or parameters are not consistent.
     */
    public abstract AdvancedReactor build() throws ReactionException;

    final ReactorConfig buildConfig() throws ReactionException {
        // A missing reaction is reported only at build time, not when setters are called.
        if (reaction == null) {
            throw new ReactionException("Reaction is not set");
        }
        // The options are passed as set, and may be null if options was never called.
        ReactorConfig config = new ReactorConfig(options);
        config.setReaction(reaction);
        config.setStandardizer(standardizer);
        // Without a license reference the config keeps its own default rather than receiving null.
        if (licenseEnvironment != null) {
            config.setLicenseEnvironment(licenseEnvironment);
        }
        return config;
    }

    abstract S self();

    static AdvancedReactor createConcurrentReactor(List<? extends SizedIterator<Molecule>> reactantIterators,
                                                   AdvancedReactor.Mode mode, ReactorConfig config)
                                                           throws ReactionException {
        // Same as the overload below, with no progress monitor.
        return createConcurrentReactor(reactantIterators, mode, config, null);
    }

    static AdvancedReactor createConcurrentReactor(List<? extends SizedIterator<Molecule>> reactantIterators,
                                                   AdvancedReactor.Mode mode, ReactorConfig config,
                                                   AdvancedReactor.ProgressMonitor progressMonitor) throws ReactionException {
        AbstractConcurrentAdvancedReactor reactor;
        switch (mode) {
        case COMBINATORIAL:
            reactor = new CombinatorialAdvancedReactor(reactantIterators, config, progressMonitor);
            break;
        case SEQUENTIAL:
            reactor = new SequentialAdvancedReactor(reactantIterators, config, progressMonitor);
            break;
        default:
            // Reached only if Mode gains a constant that this switch does not handle.
            throw new IncompatibleClassChangeError();
        }
        return reactor;
    }


    /**
     * Builder for reactors that work with a single set of reactants.
     *
     */
    public static final class ForSingleInput extends AdvancedReactorBuilder<ForSingleInput> {

        private List<Molecule> reactants = null;

        ForSingleInput() {
        }

        /**
         * Sets the reactants.
         *
         * @param reactants    List of reactants in the order of the operation pattern slots.
         * @return             Self.
         */
        public ForSingleInput reactants(List<Molecule> reactants) {
            // List.copyOf throws NullPointerException on a null list or null element, and detaches
            // the builder from later changes to the caller's list.
            this.reactants = List.copyOf(reactants);
            return this;
        }

        /**
         * Sets the reactants.
         *
         * @param reactants    An ordered sequence of reactants.
         * @return             Self.
         *
         * @see #reactants(List)
         */
        public ForSingleInput reactants(Molecule... reactants) {
            // The array view is copied by reactants(List), so later changes to the array are
            // ignored.
            return reactants(Arrays.asList(reactants));
        }

        @Override
        public AdvancedReactor build() throws ReactionException {
            ReactorConfig config = buildConfig();
            return new SingleInputAdvancedReactor(reactants, config);
        }

        @Override
        ForSingleInput self() {
            return this;
        }

    }


    /**
     * Builder for reactors that run over a sequence of reactant sets.
     *
     */
    public static final class ForParallel extends AdvancedReactorBuilder<ForParallel> {

        private final AdvancedReactor.Mode mode;
        private final List<SizedIterator<Molecule>> reactants = new ArrayList<>();
        private AdvancedReactor.ProgressMonitor progressMonitor;

        ForParallel(AdvancedReactor.Mode mode) {
            this.mode = mode;
        }

        /**
         * Sets all the reactants at once.
         * Calls {@link #reactants(List)} internally.
         *
         * @param reactants    Reactants in the order of the operation pattern slots.
         *
         * @see #reactants(List)
         */
        @SafeVarargs
        public final ForParallel reactants(SizedIterator<Molecule>... reactants) {
            return reactants(Arrays.asList(reactants));
        }

        /**
         * Sets all the reactants at once, replacing the previously set ones.
         *
         * @param reactants    The n-th item contains reactant of the n-th operation pattern.
         *
         * @see #reactants(int, SizedIterator)
         */
        public ForParallel reactants(List<? extends SizedIterator<Molecule>> reactants) {
            Objects.requireNonNull(reactants);
            // Every element is validated before clearing, so a null element leaves the previous
            // reactants untouched.
            reactants.forEach(Objects::requireNonNull);
            this.reactants.clear();
            this.reactants.addAll(reactants);
            return this;
        }

        /**
         * Sets the molecules of the index-th reactant position.
         *
         * @param index      Index of this reactant position.
         * @param molecules  Molecules that has to be tried at a certain position.
         *
         * @see #reactants(List)
         *
         */
        public ForParallel reactants(int index, SizedIterator<Molecule> molecules) {
            // Grows the list with null placeholders, e.g. size 1 and index 3 adds 3 nulls to reach
            // size 4. An unfilled placeholder makes build fail with "Reactant iterator is null".
            if (reactants.size() <= index) {
                reactants.addAll(Collections.nCopies(index + 1 - reactants.size(), null));
            }
            reactants.set(index, Objects.requireNonNull(molecules));
            return this;
        }

        /**
         * @see #reactants(int, SizedIterator)
         *
         */
        public ForParallel reactants(int index, List<Molecule> molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        /**
         * @see #reactants(int, SizedIterator)
         *
         */
        public ForParallel reactants(int index, Molecule... molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        @Override
        public AdvancedReactor build() throws ReactionException {
            // The reactor constructor copies this list, so changing the builder after build does
            // not affect the built reactor.
            return createConcurrentReactor(reactants, mode, buildConfig(), progressMonitor);
        }

        @Override
        ForParallel self() {
            return this;
        }

    }

}
