/*
 * Produces product sets for one reactant list by pulling from a chain of enumerators built once in
 * the constructor: a ReactionPerformer, optionally wrapped by a ratio handler and then by a
 * fused-reaction enumerator. Each react() call returns at most one product set, counted in
 * returnedProductSets against the configured maximum, and post-processes it (cached info cleared,
 * optional mapping and reaction-center marking) before wrapping it as an unmodifiable
 * ProductSetImpl. Static helpers clone, standardize and hit-preprocess a single reactant, drain a
 * fresh task into a list or result record, and run a one-shot aromatized substructure search.
 */
package beldetia.reaction;

import beldetia.license.HasSpecialLicenseRule;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Reactor task holder. Does standardization, reactant preprocessing, and product production.
 */
@HasSpecialLicenseRule
final class ReactorTask {

    /**
     * Joined with the one-based reactant index to pick the standardizer group, so index 0 gives
     * "reactant1".
     */
    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

    private final ReactionPerformer performer;
    private final ReactionResultEnumerator rre;
    private final List<Reactant> reactants;
    private final ReactorConfig config;

    /**
     * Counts react() calls since construction or the last reset, including calls that end up
     * returning null, because it is incremented before the enumerator is asked.
     */
    private int returnedProductSets = 0;

    /**
     * Creates a new task.
     *
     * @param reactants reactants to use for the task
     * @param config initialized reactor configuration, including options and a reaction
     * @throws ReactionException iff there's a problem with the reaction
     */
    ReactorTask(List<Reactant> reactants, ReactorConfig config) throws ReactionException {
        this.config = config;
        this.reactants = List.copyOf(reactants);

        performer = new ReactionPerformer(reactants, config);

        // Wrapping order matters: the ratio handler sees raw performer output, and the fused
        // enumerator sees ratio-processed output. The performer stays in its own field so
        // getReactionMap can bypass the wrappers.
        ReactionResultEnumerator rre = this.performer;
        if (config.getOptions().getRatio().isPresent()) {
            rre = ReactantRatioHandlerEnumerator.create(rre, reactants, config);
        }
        if (config.getOptions().getResultType() == ReactorOptions.ResultType.FUSED_REACTION) {
            rre = new FusedReactionEnumerator(rre, reactants, config);
        }
        this.rre = rre;
    }

    void resetNumberOfReturnedProductSets() {
        returnedProductSets = 0;
    }

    /**
     * Returns with the reactants used for and processed by some step of the production.
     *
     * @return the reactants
     */
    List<Reactant> getReactants() {
        return reactants;
    }

    AdvancedReactor.ProductSet react() throws ReactionException {
        ReactorOptions options = config.getOptions();

        // With a maximum of 2, calls one and two reach the enumerator and the third returns null
        // without touching it; the default of Integer.MAX_VALUE effectively disables the limit.
        if (returnedProductSets >= options.getMaxNumberOfProductSets()) {
            return null;
        }
        // Since the counter is bumped first, returnedProductSets == 1 below means the very first
        // call found no product.
        returnedProductSets++;

        List<Molecule> result = rre.react();
        if (result != null) {
            ReactionUtil.clearCachedInfo(result);
            // Mapping and center marking apply only to REACTION output and use the outermost
            // enumerator's reaction map, not the performer's.
            if (options.getResultType() == ReactorOptions.ResultType.REACTION && options.isMappingResult()) {
                mapOutputReactions(result);
            }
            if (options.getResultType() == ReactorOptions.ResultType.REACTION && options.isReactionCenterMarkEnabled()) {
                markReactionCenter(result);
            }
            return new ProductSetImpl(result);
        } else if (options.validateShowUnsuccessfulReactionsOption() && returnedProductSets == 1) {
            List<Molecule> emptyResult = EqualableProductSet.createProductSet(ReactionUtil.unwrap(reactants, false),
                    null, null, ReactorOptions.DuplicateFiltering.NONE).getResultAsMoleculeList();
            return new ProductSetImpl(emptyResult);
        } else {
            return null;
        }
    }

    private void mapOutputReactions(List<Molecule> rxns) {
        for (Molecule mol : rxns) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            ReactorUtil.mapReaction(rre.getReactionMap(), rxn.getReactants(), rxn.getProducts(), config.getOptions().getOutputReactionMappingStyle());
        }
    }

    private void markReactionCenter(List<Molecule> rxns) {
        for (Molecule mol : rxns) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            ReactorUtil.markReactionCenter(rre.getReactionMap(), rxn);
        }
    }

    Map<MolAtom, AtomIdentifier> getReactionMap() {
        return performer.getReactionMap();
    }

    /**
     * Returns with a {@link beldetia.reaction.Reactant.ThreadsafeReactant} wrapping the given reactant or {@code null}
     * if there's no need to use the reactant in a reaction.
     *
     * @param index index of the reactant
     * @param originalReactant the original reactant
     * @param config reactor configuration
     * @return {@link beldetia.reaction.Reactant.ThreadsafeReactant} wrapping the given reactant or {@code null} if
     * there's no need to use the reactant in a reaction
     * @throws ReactionException if preprocessing the reactant fails
     */
    static Reactant.ThreadsafeReactant preprocessReactant(int index, Molecule originalReactant, ReactorConfig config) throws ReactionException {
        // Standardization and setDim work on the clone, so the caller's molecule is left as given;
        // both are kept in the returned wrapper.
        Molecule clone = originalReactant.clone();
        standardizeReactant(index, clone, config);
        List<HitData> hitData = new ReactantPreprocessor(index, clone, config).run();
        // A reactant with no hits is dropped as null unless unsuccessful reactions must be shown,
        // in which case it is kept with an empty hit list.
        return hitData.isEmpty() && !config.getOptions().validateShowUnsuccessfulReactionsOption() ? null : new Reactant.ThreadsafeReactant(originalReactant, clone, hitData);
    }

    /**
     * Every step checks for a null reactant, so null passes through with no effect.
     */
    static void standardizeReactant(int index, Molecule reactant, ReactorConfig config) {
        if (reactant != null) {
            reactant.expandSgroups();
        }
        Standardizer standardizer = config.getStandardizerToUse();
        if (standardizer != null && reactant != null) {
            standardizer.setLicenseEnvironment(config.getLicenseEnvironment());
            String group = REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + (index + 1);
            // Only the group for this reactant is active, e.g. index 2 runs only "reactant3"
            // tasks.
            standardizer.setActiveGroups(new String[]{group});
            standardizer.standardize(reactant);
        }
        if (reactant != null && reactant.getDim() != 0) {
            reactant.setDim(0);
        }
    }

    /**
     * Returns null instead of an empty result when no product set is produced.
     */
    static AdvancedReactor.AdvancedReactorResult reactAllAndWrap(List<Reactant> reactants, ReactorConfig config) throws ReactionException {
        List<AdvancedReactor.ProductSet> productLists = reactAll(reactants, config);
        if (productLists.isEmpty()) {
            return null;
        }
        List<Molecule> originalReactants = reactants.stream().map(Reactant::originalMolecule).toList();
        return new AdvancedReactorResultImpl(originalReactants, productLists);
    }

    static List<AdvancedReactor.ProductSet> reactAll(List<Reactant> reactants, ReactorConfig config) throws ReactionException {
        // A new task starts its counter at zero; the loop ends when the maximum is reached or the
        // enumerator is exhausted.
        ReactorTask task = new ReactorTask(reactants, config);
        List<AdvancedReactor.ProductSet> productLists = new ArrayList<>();
        AdvancedReactor.ProductSet products;
        while ((products = task.react()) != null) {
            productLists.add(products);
        }
        return productLists;
    }

    static SearchHit search(MolSearchOptions options,
                            Molecule query,
                            Molecule target) throws SearchException {
        SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, options);
        searcher.setQuery(query);
        searcher.setTarget(target);
        // Only the first hit from findNextHit is returned; the searcher is not reused.
        return searcher.findNextHit();
    }

    record AdvancedReactorResultImpl(List<Molecule> reactants,
                                     List<AdvancedReactor.ProductSet> products) implements AdvancedReactor.AdvancedReactorResult {

        /**
         * Copies both lists so later changes to the caller's lists do not alter the record.
         */
        AdvancedReactorResultImpl {
            reactants = List.copyOf(reactants);
            products = List.copyOf(products);
        }

        @Override
        public boolean isEmpty() {
            return products.isEmpty();
        }
    }

    /**
     * Read-only list view over one product set; AbstractList rejects mutating calls since only get
     * and size are provided.
     */
    private static final class ProductSetImpl extends AbstractList<Molecule> implements AdvancedReactor.ProductSet, RandomAccess {

        private final List<Molecule> products;

        ProductSetImpl(List<Molecule> products) {
            this.products = List.copyOf(products);
            // S-groups of every product are expanded once here, when the set is built.
            this.products.forEach(Molecule::expandSgroups);
        }

        @Override
        public Molecule get(int index) {
            return products.get(index);
        }

        @Override
        public int size() {
            return products.size();
        }
    }
}
