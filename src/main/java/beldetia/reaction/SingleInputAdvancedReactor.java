/*
 * Reacts one fixed reactant list eagerly in the constructor and exposes the outcome through the
 * AdvancedReactor interface as a run that has already finished. progress reports 1.0 and size is
 * exactly 0 or 1, while start and shutdownNow do nothing. The static reactFirst and reactAll
 * validate the input through checkInput before wrapping the reactants and reacting, returning
 * either the first product set or all of them. The constructor builds on reactAll, so invalid
 * input fails at construction with a ReactionException.
 */
package beldetia.reaction;

import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.TimeUnit;

class SingleInputAdvancedReactor implements AdvancedReactor {

    /**
     * Not final because iterator() clears it, so the result can be handed out only once.
     */
    private SizedIterator<AdvancedReactorResult> iterator;
    private final SizeEstimate size;

    SingleInputAdvancedReactor(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        List<ProductSet> products = reactAll(originalReactants, config);
        ReactorTask.AdvancedReactorResultImpl result =
                products.isEmpty() ? null : new ReactorTask.AdvancedReactorResultImpl(originalReactants, products);
        iterator = result != null ? SizedIterator.of(result) : SizedIterator.of();
        size = new SizeEstimate.ExactSize(result != null ? 1 : 0);
    }

    /**
     * Checks the input and returns the first product set.
     *
     * @param originalReactants the input reactant list
     * @param config            the reactor configuration
     * @return the first product set with successful products,
     *         or an empty Optional if no products are found
     */
    static Optional<ProductSet> reactFirst(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        checkInput(originalReactants, config);
        ReactorTask task = new ReactorTask(Reactant.OnDemandReactant.wrapAll(originalReactants, config), config);
        // A null from react becomes an empty Optional.
        return Optional.ofNullable(task.react());
    }

    /**
     * Checks the input and returns all product sets.
     *
     * @param originalReactants the input reactant list
     * @param config            the reactor configuration
     * @return the product sets
     */
    static List<ProductSet> reactAll(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        checkInput(originalReactants, config);
        return ReactorTask.reactAll(Reactant.OnDemandReactant.wrapAll(originalReactants, config), config);
    }

    /**
     * The checks run in this order: license, null list, null elements, then count. For example, a
     * list of two molecules with a null at index 1 and an expected count of 3 fails with "Index=1"
     * before the count is compared.
     */
    private static void checkInput(List<Molecule> originalReactants, ReactorConfig config) throws ReactionException {
        config.checkLicense();
        if (originalReactants == null) {
            throw new ReactionException("Reactants are not set");
        }
        for (int i = 0; i < originalReactants.size(); i++) {
            if (originalReactants.get(i) == null) {
                throw new ReactionException("Reactant is null. Index=" + i);
            }
        }
        if (originalReactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants. " +
                    "Expected=" + config.getReactantCount() + ", actual=" + originalReactants.size());
        }
    }

    @Override
    public void start() {
        // no-op
    }

    @Override
    public OptionalDouble progress() {
        return OptionalDouble.of(1.0);
    }

    @Override
    public SizeEstimate size() {
        return size;
    }

    @Override
    public SizedIterator<AdvancedReactorResult> iterator() {
        // A second call finds the field cleared and throws.
        if (iterator == null) {
            throw new IllegalStateException("Iterator already created.");
        }
        SizedIterator<AdvancedReactorResult> it = iterator;
        iterator = null;
        return it;
    }

    @Override
    public void shutdownNow() {
        // no-op
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // All work was done in the constructor, so there is nothing to wait for and the timeout is
        // ignored.
        return true;
    }

}
