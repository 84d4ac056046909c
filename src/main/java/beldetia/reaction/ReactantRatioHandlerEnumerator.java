package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This ReactionResultEnumerator enforces reactant ratio restrictions. The products of each iteration step replace the
 * fixed reactant (the one with ratio 1) in the reactant set of the next step. Iteration goes on until the number of
 * steps reaches the smallest ratio of the other reactants (or, if that is 0, until no more products are formed).
 * Product sets that do not react further are collected and returned as the result.
 */
class ReactantRatioHandlerEnumerator implements ReactionResultEnumerator {

    /**
     * Index of the reactant fixed when only a single ratio is given.
     */
    private static final int DEFAULT_FIXED_REACTANT_INDEX = 0;

    private final ReactionResultEnumerator reactIterator;

    private final List<Reactant> reactants;

    private final ReactorConfig config;

    private static class FilteredMoleculeArrayContainer {
        /**
         * The set drops product sets that compare equal through EqualableMolecule and keeps the
         * order in which sets were first seen.
         */
        private final Set<List<EqualableMolecule>> container = new LinkedHashSet<List<EqualableMolecule>>();

        public void add(List<Molecule> mols) {
            List<EqualableMolecule> eqMols = mols.stream()
                    .map(EqualableMolecule::new)
                    .collect(Collectors.toList());

            container.add(eqMols);
        }

        public void addAll(Collection<List<Molecule>> coll) {
            for (List<Molecule> molecules : coll)
                add(molecules);
        }

        public List<List<Molecule>> asList() {
            return container.stream()
                    .map(list -> list.stream().map(EqualableMolecule::getMolecule).collect(Collectors.toList()))
                    .collect(Collectors.toList());
        }
    }

    private Iterator<List<Molecule>> productSetsIterator = null;

    private final int fixedReactantIndex;

    private final int surplus;

    private Map<MolAtom, AtomIdentifier> reactionMap;

    /**
     * Method checks whether the given reaction is to be handled by this class and returns the proper instance or the
     * original one in case there is no ratio restriction defined for the reaction.
     * @param reactIterator The current ReactionResultEnumerator instance, which this instance is to be wrapped around.
     * @param reactants the leader reactant combination.
     * @param config the reactor configuration.
     * @return The proper ReactionResultEnumerator instance for handling reactant ratio restriction(s).
     * @throws ReactionException In case of incorrect ratio definition for the reaction.
     */
    public static ReactionResultEnumerator create(ReactionResultEnumerator reactIterator, List<Reactant> reactants,
                                                  ReactorConfig config) throws ReactionException {
        List<Integer> ratio = config.getOptions().getRatio().orElse(null);
        if (ratio != null && !ratio.isEmpty()) {
            int fixedReactantIndex;
            int surplus;
            // With a single ratio, reactant 0 is fixed and the given value is the surplus. For
            // example, [3] gives fixed index 0 and surplus 3.
            if (ratio.size() == 1) {
                fixedReactantIndex = DEFAULT_FIXED_REACTANT_INDEX; // default fixed reactant
                surplus = ratio.get(0);
            } else {
                fixedReactantIndex = ratio.indexOf(1);
                if (fixedReactantIndex == -1) // there is more than 1 reactant, but none have a ratio equal 1
                    throw new ReactionException("One of the reactant ratios should be 1.");
                // The surplus is the smallest ratio among the reactants other than the fixed one.
                // For example, ratio [2, 1, 3] gives fixed index 1 and surplus min(2, 3) = 2.
                surplus = Stream.concat(ratio.subList(0, fixedReactantIndex).stream(),
                                ratio.subList(fixedReactantIndex + 1, ratio.size()).stream())
                        .mapToInt(i -> i).min().orElseThrow();
            }

            // A surplus of 1 means a single reaction step, which the wrapped enumerator already
            // performs.
            if (surplus == 1)
                return reactIterator; // no enforcement necessary

            return new ReactantRatioHandlerEnumerator(reactIterator, reactants, config, fixedReactantIndex, surplus);
        }

        return reactIterator;
    }

    private ReactantRatioHandlerEnumerator(ReactionResultEnumerator reactIterator, List<Reactant> reactants,
                                           ReactorConfig config, int fixedReactantIndex, int surplus) {
        this.reactIterator = reactIterator;
        this.reactants = reactants;
        this.config = config;
        this.fixedReactantIndex = fixedReactantIndex;
        this.surplus = surplus;
    }

    @Override
    public ReactionResultEnumerator createCopyWithReactants(List<Reactant> reactants) throws ReactionException {
        // The copy goes through create again, so the new inner enumerator gets the same ratio
        // handling.
        return create(reactIterator.createCopyWithReactants(reactants), reactants, config);
    }

    @Override
    public List<Molecule> react() throws ReactionException {
        // All product sets are computed on the first call and then handed out one per call. null
        // marks the end. reactAll writes into the reaction map, so the map is made before
        // reactRatio runs, and it is filled once, together with the product sets.
        if (productSetsIterator == null) {
            reactionMap = new LinkedHashMap<>();
            productSetsIterator = reactRatio().iterator();
        }

        return productSetsIterator.hasNext() ? productSetsIterator.next() : null;
    }

    /**
     * The main function, which implements the ratio enforcement mechanism
     * @return All the products of final iteration step for the given leader reactant combination.
     * @throws ReactionException In case of issues with react or create next reactant set.
     */
    private List<List<Molecule>> reactRatio() throws ReactionException {
        // A negative ratio gives an empty result without reacting at all.
        if (surplus < 0)
            return List.of(); // something's not right, don't even try

        int count = 0;

        List<List<Molecule>> productSets = reactAll(reactIterator);

        if (productSets.isEmpty())
            return List.of(); // no products for the leader reactant combination

        ++count; // first iteration step completed

        // collect reaction products coming out of a loops that are not carried over to the next reactant sets
        FilteredMoleculeArrayContainer leafs = new FilteredMoleculeArrayContainer();
        // count is 1 here, so surplus 3 runs two more steps and surplus 0 runs until a step yields
        // no products. The loop also stops early once a step produces nothing.
        while ((count < surplus || surplus == 0) && !productSets.isEmpty()) { // intermediate steps
            List<List<Molecule>> prevProductSets = productSets;
            productSets = reactAllAndFilter(prevProductSets);
            // This must follow reactAllAndFilter, which removes the sets that reacted further from
            // prevProductSets. Only sets that did not react are kept as leaves.
            leafs.addAll(prevProductSets);
            ++count; // one more iteration step completed
        }

        // collect the results of final step, it's output should be orphans; filtering not necessary at this level
        leafs.addAll(productSets);

        List<Integer> indices = config.getOptions().getProductIndices();
        return config.getOptions().getResultType() == ReactorOptions.ResultType.REACTION
                ? replaceReactantsInReactionOutput(leafs.asList(), reactants, indices)
                : leafs.asList().stream().map(products -> ReactionUtil.extract(products, indices)).toList();
    }

    /**
     * Helper function to loop over all the valid intermediate products of the current iteration. While at it,
     * the function also removes from the given list the product sets that react further, so only the ones that are
     * not carried over to the next iteration remain in it.
     * @param moleculeSets The reaction products of a given step of the iteration.
     * @return All the products of subsequent reactant combinations of the current iteration step.
     * @throws ReactionException In case of issues with react or create next reactant set.
     */
    private List<List<Molecule>> reactAllAndFilter(List<List<Molecule>> moleculeSets) throws ReactionException {
        List<List<Molecule>> allProductSets = new ArrayList<>();
        Iterator<List<Molecule>> iterator = moleculeSets.iterator();

        while (iterator.hasNext()) {
            List<Molecule> previousProducts = iterator.next();
            List<Reactant> reactants = createNextReactantSet(this.reactants, previousProducts);
            List<List<Molecule>> productSets = reactAll(reactIterator.createCopyWithReactants(reactants));

            if (!productSets.isEmpty()) { // there are products of the current input combination
                allProductSets.addAll(productSets);
                // This shrinks the caller's list in place, so the list passed in must be
                // modifiable.
                iterator.remove();
            }
        }
        return allProductSets;
    }

    /**
     * Function to extract all products for the given enumerator instance. It also collects the atom mappings of
     * every reaction into the reactionMap field.
     * @param rre the enumerator to take the products from.
     * @return List of reaction products (each set represented by a list of molecules)
     * @throws ReactionException In case of issues with react.
     */
    private List<List<Molecule>> reactAll(ReactionResultEnumerator rre) throws ReactionException {
        List<List<Molecule>> productList = new ArrayList<>();
        List<Molecule> products;

        // A null result from react() ends the enumeration.
        while ((products = rre.react()) != null) {
            Map<MolAtom, AtomIdentifier> idMap = rre.getReactionMap();

            // an atom must not be mapped by more than one reaction
            for (MolAtom atom : idMap.keySet()) {
                // Atom mappings from all reactions of one reactRatio run share this map. An atom
                // already mapped by an earlier reaction throws IllegalStateException.
                if(reactionMap.containsKey(atom)) {
                    throw new IllegalStateException();
                }
            }

            reactionMap.putAll(idMap);
            productList.add(products);
        }
        return productList;
    }

    /**
     * Function to handle the carry over atoms from the products to the reactants of the next iteration.
     * @param reactants Leader reactant combination.
     * @param products The products of the current iteration, which are to be reacted further.
     * @return The reactant combination of the next iteration.
     * @throws ReactionException In case of issues with creating the new reactant.
     */
    private List<Reactant> createNextReactantSet(List<Reactant> reactants, List<Molecule> products) throws ReactionException {
        // the first product (or the first product of a reaction molecule) replaces the fixed reactant
        Molecule reactantMol = products.size() == 1 && products.get(0) instanceof RxnMolecule
                ? ((RxnMolecule)products.get(0)).getProduct(0)
                : products.get(0);

        ArrayList<Reactant> nextReactants = new ArrayList<>(reactants);
        // The leader list is copied, and only the fixed slot gets the carried-over product, so the
        // other reactants stay the same in every step.
        nextReactants.set(fixedReactantIndex, new Reactant.OnDemandReactant(fixedReactantIndex, reactantMol, config));

        return nextReactants;
    }

    /**
     * Each set containing a reaction molecule is replaced by one reaction built from the leader
     * reactants and that reaction's products (those at the given indices, if any). If several are
     * present, the last one wins. The given list is modified and returned.
     */
    private static List<List<Molecule>> replaceReactantsInReactionOutput(List<List<Molecule>> productLists,
                                                                         List<Reactant> reactants, List<Integer> indices) {
        for (int i = 0; i < productLists.size(); i++) {
            List<Molecule> products = productLists.get(i);
            Molecule rxn = null;

            for (Molecule product: products) {
                if (product.isReaction())
                    rxn = ReactionUtil.createReactionMolecule(ReactionUtil.unwrap(reactants, false),
                            ReactionUtil.extract(Arrays.asList(((RxnMolecule) product).getProducts()), indices), null, false);
            }

            if (rxn != null)
                productLists.set(i, List.of(rxn));
        }

        return productLists;
    }

    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        // This returns a copy, so callers cannot change the collected mappings.
        return new LinkedHashMap<>(reactionMap);
    }
}
