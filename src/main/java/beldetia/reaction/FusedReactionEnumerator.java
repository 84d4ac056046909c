/*
 * Wraps another result enumerator and collapses all its outputs for one reactant set into a single
 * reaction molecule. react drains the inner enumerator and merges its atom maps. It groups the
 * products by position, drops structurally equal duplicates through EqualableMolecule, and builds
 * one RxnMolecule from the reactants and the remaining products. It then stamps a reaction ID and
 * the reactant properties chosen once in the constructor. getReactionMap returns a copy of the map
 * gathered by the latest react call.
 */
package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class FusedReactionEnumerator implements ReactionResultEnumerator {

    private final ReactionResultEnumerator reactIterator;
    private final List<Reactant> reactants;
    private final ReactorConfig config;
    private final ReactorOptions options;
    /**
     * Stays null when the options name no reactant properties to copy.
     */
    private Properties reactantProperties = null;
    private Map<MolAtom, AtomIdentifier> reactionMap;

    FusedReactionEnumerator(ReactionResultEnumerator reactIterator, List<Reactant> reactants, ReactorConfig config) throws ReactionException {
        this.reactIterator = reactIterator;
        this.config = config;
        this.options = config.getOptions();
        this.reactants = reactants;
        if (options.getReactantPropertiesToCopy() != null) {
            List<Molecule> reactantMols = ReactionUtil.unwrap(reactants, false);
            this.reactantProperties = ReactionUtil.getSelectedMoleculeProperties(
                    reactantMols,
                    options.isCopyAllReactantProperties(),
                    options.getReactantPropertiesToCopy());
        }
    }

    @Override
    public ReactionResultEnumerator createCopyWithReactants(List<Reactant> reactants) throws ReactionException {
        // Wraps a copy of the inner enumerator for the new reactants; the constructor recomputes
        // the reactant properties for them.
        return new FusedReactionEnumerator(reactIterator.createCopyWithReactants(reactants), reactants, config);
    }

    @Override
    public List<Molecule> react() throws ReactionException {
        // Rebuilt on each call so the map covers only this call's results; a later result
        // overwrites an earlier entry for the same atom.
        reactionMap = new LinkedHashMap<>();
        List<List<Molecule>> resultList = new ArrayList<>();
        List<Molecule> result;
        while ((result = reactIterator.react()) != null) {
            resultList.add(result);
            reactionMap.putAll(reactIterator.getReactionMap());
        }
        // Returns null when the inner enumerator yielded nothing.
        return resultList.isEmpty() ? null :
                createFusedReactionOutput(reactants, resultList, options.getProductIdPropsConsideringReversalOrFallback(), reactantProperties);
    }

    private static List<Molecule> createFusedReactionOutput(List<Reactant> reactants,
                                                            List<List<Molecule>> productSetList,
                                                            List<ReactorOptions.PropertyName> productIDPropertyNames,
                                                            Properties reactantProperties) {
        // Regroups the results by product position, e.g. results [[A1,B1],[A2,B2]] become [A1,A2]
        // and [B1,B2], so the fused reaction lists A1, A2, B1, B2.
        List<List<Molecule>> indexedProductLists = new ArrayList<>();
        for (List<Molecule> products : productSetList) {
            for (int i = 0; i < products.size(); i++) {
                if (indexedProductLists.size() <= i) {
                    indexedProductLists.add(i, new ArrayList<>());
                }
                indexedProductLists.get(i).add(products.get(i));
            }
        }
        // LinkedHashSet keeps the first of each structurally equal group, in that positional
        // order.
        Set<EqualableMolecule> productFilter = new LinkedHashSet<>();
        for (List<Molecule> productNList : indexedProductLists) {
            for (Molecule product : productNList) {
                productFilter.add(new EqualableMolecule(product));
            }
        }
        if (productFilter.isEmpty()) {
            return null;
        }
        List<Molecule> reactantMols = ReactionUtil.unwrap(reactants, false);
        List<Molecule> allProducts = ReactionUtil.unwrap(productFilter, false);
        RxnMolecule fusedReaction = ReactionUtil.createReactionMolecule(reactantMols, allProducts, null, false);
        if (!productIDPropertyNames.isEmpty()) {
            ReactorOptions.PropertyName idPropertyName = productIDPropertyNames.get(0);
            if (idPropertyName.isPresent()) {
                // The ID comes from the first kept product, and the reaction ID is that text up to
                // its last ':', e.g. "r3:1" becomes "r3".
                String productID = idPropertyName.getOrNull(allProducts.get(0));
                idPropertyName.setIfPresent(fusedReaction, convertProductIDtoFusedReactionID(productID));
            }
        }
        ReactionUtil.setProperties(fusedReaction, reactantProperties);
        return List.of(fusedReaction);
    }

    private static String convertProductIDtoFusedReactionID(String productID) {
        return productID.substring(0, productID.lastIndexOf(':'));
    }

    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        // A copy, so callers cannot alter the stored map.
        return new LinkedHashMap<>(reactionMap);
    }
}
