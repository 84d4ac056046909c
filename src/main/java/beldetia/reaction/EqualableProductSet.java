/*
 * Holds one reaction outcome, meaning its product molecules and numeric measures, and for reaction
 * output also its reactants, with equality chosen by the duplicate-filtering mode. The
 * createProductSet factories pick the subclass. Order-sensitive sets compare products position by
 * position with a strict structure search and hash each product. Order-insensitive sets fuse all
 * products into one structure and compare or hash that. Any other mode keeps Object identity.
 * compareTo ranks sets by their measures with a relative tolerance. getResultAsMoleculeList writes
 * the ID and the collected properties onto the output molecules before returning them.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class EqualableProductSet implements Comparable<EqualableProductSet> {
    /**
     * Depth passed to HashCode when hashing products or fused products.
     */
    private static final int HASHCODE_RECURSION_LEVEL = 14;


    /**
     * Variant for the default filtering mode that also carries reactants; equals and hashCode stay
     * those of Object.
     */
    static class ReactionSet extends EqualableProductSet {
        protected final List<Molecule> reactants;

        private ReactionSet(List<Molecule> reactants, List<Molecule> products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }

        @Override
        public RxnMolecule getReaction() {
            // getResultAsMoleculeList calls this for its single reaction output, because
            // isReactionSet returns true here.
            return ReactionUtil.createReactionMolecule(reactants, products, null, false);
        }

        @Override
        protected boolean isReactionSet() {
            return true;
        }
    }

    static class OrderInsensitiveProductSet extends EqualableProductSet {
        /**
         * Zero means the hash has not been computed yet, so a set whose real hash is 0 recomputes
         * it on every call.
         */
        private int hashcode = 0;

        private OrderInsensitiveProductSet(List<Molecule> products, double[] measures) {
            super(products, measures);
        }

        @Override
        public int hashCode() {
            if (hashcode == 0) {
                regenHashCode();
            }
            return hashcode;
        }

        private void regenHashCode() {
            // With a null product list the hash stays 0.
            if (products != null) {
                // Hashes the fused structure as a whole, not product by product, and keeps it in
                // fusedProducts for sameStructuresOrderInsensitiveMatch to reuse.
                fusedProducts = ReactionUtil.fuseStructures(products);
                hashcode = new HashCode().getHashCode(fusedProducts, HASHCODE_RECURSION_LEVEL);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Only OrderInsensitiveProductSet and its reaction subclass can match; an
            // order-sensitive or default set never equals this one.
            if (!(o instanceof EqualableProductSet.OrderInsensitiveProductSet other)) {
                return false;
            }
            try {
                // A search failure counts as "not equal", so a structure the searcher cannot
                // handle is kept as distinct rather than aborting filtering.
                return sameStructuresOrderInsensitiveMatch(other);
            } catch (SearchException e) {
                return false;
            }
        }

        private boolean sameStructuresOrderInsensitiveMatch(EqualableProductSet ps) throws SearchException {
            // Different product counts are rejected cheaply before any fusing or searching.
            if (products.size() != ps.products.size()) {
                return false;
            }
            SimpleSearcher perfectSearcher = initPerfectSearcher();
            // Both sides are fused lazily, and the other set's cache is filled as well.
            if (fusedProducts == null) {
                fusedProducts = ReactionUtil.fuseStructures(products);
            }
            perfectSearcher.setTarget(fusedProducts);
            if (ps.fusedProducts == null) {
                ps.fusedProducts = ReactionUtil.fuseStructures(ps.products);
            }
            perfectSearcher.setQuery(ps.fusedProducts);
            // Equal when the other set's fused products match this set's fused products under the
            // strict options of initPerfectSearcher.
            return perfectSearcher.findNextHit() != null;
        }
    }

    /**
     * Order-insensitive variant carrying reactants; equality and hashing still look only at
     * products, never at reactants.
     */
    static class OrderInsensitiveReactionSet extends OrderInsensitiveProductSet {
        protected final List<Molecule> reactants;

        private OrderInsensitiveReactionSet(List<Molecule> reactants, List<Molecule> products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }

        @Override
        public RxnMolecule getReaction() {
            return ReactionUtil.createReactionMolecule(reactants, products, null, false);
        }

        @Override
        protected boolean isReactionSet() {
            return true;
        }
    }

    static class OrderSensitiveProductSet extends EqualableProductSet {
        private int hashcode = 0;

        private OrderSensitiveProductSet(List<Molecule> products, double[] measures) {
            super(products, measures);
        }

        @Override
        public int hashCode() {
            if (hashcode == 0) {
                regenHashCode();
            }
            return hashcode;
        }

        private void regenHashCode() {
            // Each product is hashed on its own and Arrays.hashCode combines the values by
            // position, so [A,B] and [B,A] normally hash differently.
            int[] productHashcodes = null;
            if (products != null) {
                productHashcodes = new int[products.size()];
                for (int i = 0; i < products.size(); i++) {
                    productHashcodes[i] = new HashCode().getHashCode(products.get(i), HASHCODE_RECURSION_LEVEL);
                }
            }
            if (productHashcodes != null) {
                hashcode = Arrays.hashCode(productHashcodes);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof EqualableProductSet.OrderSensitiveProductSet other)) {
                return false;
            }
            try {
                return sameStructuresOrderSensitiveMatch(other);
            } catch (SearchException e) {
                return false;
            }
        }

        /**
         * Compares product i of this set with product i of the other and returns false on the
         * first miss; one searcher is reused by resetting its target and query.
         */
        private boolean sameStructuresOrderSensitiveMatch(EqualableProductSet ps) throws SearchException {
            if (products.size() != ps.products.size()) {
                return false;
            }
            SimpleSearcher perfectSearcher = initPerfectSearcher();
            for (int i = 0; i < products.size(); i++) {
                perfectSearcher.setTarget(products.get(i));
                perfectSearcher.setQuery(ps.products.get(i));
                if (perfectSearcher.findNextHit() == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Order-sensitive variant carrying reactants; reactants take no part in equals or hashCode.
     */
    static class OrderSensitiveReactionSet extends OrderSensitiveProductSet {
        protected final List<Molecule> reactants;

        private OrderSensitiveReactionSet(List<Molecule> reactants, List<Molecule> products, double[] measures) {
            super(products, measures);
            this.reactants = reactants;
        }

        @Override
        public RxnMolecule getReaction() {
            return ReactionUtil.createReactionMolecule(reactants, products, null, false);
        }

        @Override
        protected boolean isReactionSet() {
            return true;
        }
    }

    /**
     * filteringMethod selects the equality rules; modes other than the two order-based ones give
     * the base class, whose equality is identity.
     */
    public static EqualableProductSet createProductSet(List<Molecule> products, double[] measures, ReactorOptions.DuplicateFiltering filteringMethod) {
        switch (filteringMethod) {
            case ORDER_SENSITIVE -> {
                return new OrderSensitiveProductSet(products, measures);
            }
            case ORDER_INSENSITIVE -> {
                return new OrderInsensitiveProductSet(products, measures);
            }
            default -> {
                // In other cases duplicate filtering is not needed on the EqualableProductSet level
                return new EqualableProductSet(products, measures);
            }
        }
    }

    public static EqualableProductSet createProductSet(List<Molecule> reactants, List<Molecule> products, double[] measures, ReactorOptions.DuplicateFiltering filteringMethod) {
        switch (filteringMethod) {
            case ORDER_SENSITIVE -> {
                return new OrderSensitiveReactionSet(reactants, products, measures);
            }
            case ORDER_INSENSITIVE -> {
                return new OrderInsensitiveReactionSet(reactants, products, measures);
            }
            default -> {
                // see comment in createProductSet above
                return new ReactionSet(reactants, products, measures);
            }
        }
    }


    /**
     * May be replaced by removeDuplicateProductReferences; measures is what compareTo ranks by.
     */
    protected List<Molecule> products;
    double[] measures;
    /**
     * Cache of the fused product structure shared by hashCode and equals of the order-insensitive
     * classes; it must be cleared whenever products changes.
     */
    protected Molecule fusedProducts = null;
    private List<ReactorOptions.PropertyName> idPropertyNames = List.of();
    private List<Integer> productIndices = List.of();
    private String id;
    /**
     * Copied onto every output molecule by getResultAsMoleculeList; setMinorProduct adds or
     * removes one key here.
     */
    private final Properties properties = new Properties();
    private boolean minorProduct;
    private Map<MolAtom, AtomIdentifier> reactionMap;

    private EqualableProductSet(List<Molecule> products, double[] measures) {
        this.products = products;
        this.measures = measures;
    }

    public List<Molecule> getProducts() {
        return products;
    }

    public RxnMolecule getReaction() {
        throw new UnsupportedOperationException("Operation not supported in case of product output.");
    }

    /**
     * @return The products in case of product output,
     * otherwise a list holding the single RxnMolecule of the reaction.
     */
    public List<Molecule> getResultAsMoleculeList() {
        // Product output: each product gets its own ID and all collected properties.
        if (!isReactionSet()) {
            List<Molecule> products = getProducts();
            if (!idPropertyNames.isEmpty() && products != null) {
                for (int i = 0; i < products.size(); i++) {
                    // Picks the ID property by product position and reuses the last name when
                    // there are fewer names than products, e.g. names [P1,P2] with three products
                    // give P1, P2, P2.
                    ReactorOptions.PropertyName cidprop = (i < idPropertyNames.size() ? idPropertyNames.get(i) : idPropertyNames.get(idPropertyNames.size() - 1));
                    String idSuffix;
                    // With explicit productIndices the suffix is that 1-based index, e.g. indices
                    // [0,2] give "/1" and "/3"; otherwise positions are used, and a single product
                    // gets the bare id with no suffix.
                    if (!productIndices.isEmpty()) {
                        idSuffix = "/" + (productIndices.get(i) + 1);
                    } else {
                        idSuffix = products.size() > 1 ? "/" + (i + 1) : "";
                    }
                    // For example id "R5" on the second of two products is written as "R5/2".
                    cidprop.setIfPresent(products.get(i), id + idSuffix);
                }
            }
            if (products != null) {
                for (Molecule product : products) {
                    ReactionUtil.setProperties(product, properties);
                }
            }
            return products;
        } else {
            // Reaction output: only the first ID property name is used, applied to the whole
            // reaction without a suffix.
            RxnMolecule rxn = getReaction();
            if (rxn == null) {
                return null;
            }
            if (!idPropertyNames.isEmpty()) {
                idPropertyNames.get(0).setIfPresent(rxn, id);
            }
            ReactionUtil.setProperties(rxn, properties);
            return List.of(rxn);
        }
    }

    protected boolean isReactionSet() {
        return false;
    }

    /**
     * The flag is mirrored as the property CXN_REACTOR_MINOR_PRODUCT=true so it reaches the output
     * molecules; clearing the flag removes that key.
     */
    public void setMinorProduct(boolean m) {
        minorProduct = m;
        if (minorProduct) {
            Properties minorProductProperty = new Properties();
            minorProductProperty.setProperty("CXN_REACTOR_MINOR_PRODUCT", Boolean.TRUE.toString());
            addProperties(minorProductProperty);
        } else {
            removeProperties("CXN_REACTOR_MINOR_PRODUCT");
        }
    }

    public boolean isMinorProduct() {
        return minorProduct;
    }

    /**
     * Stored as given and only read later by getResultAsMoleculeList.
     */
    public void setID(List<ReactorOptions.PropertyName> propertyNames, List<Integer> productIndices, String id) {
        this.idPropertyNames = propertyNames;
        this.productIndices = productIndices;
        this.id = id;
    }

    public void addProperties(Properties properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public void removeProperties(Object key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /**
     * fusedProducts was built from the old list, so it is dropped to be rebuilt on demand.
     */
    public void removeDuplicateProductReferences() {
        products = removeDuplicateProductReferences(products);
        fusedProducts = null;
    }

    /**
     * Removes repeated references to the same object (==), not structurally equal copies, keeping
     * first occurrences in order, e.g. [A,B,A] becomes [A,B]; if nothing repeats, the original
     * list is returned.
     */
    private static List<Molecule> removeDuplicateProductReferences(List<Molecule> products) {
        if (products != null) {
            List<Molecule> v = new ArrayList<>(products.size());
            for (int i = 0; i < products.size(); i++) {
                int j = 0;
                // Scans earlier positions for the same reference; j reaching i means position i is
                // the first occurrence.
                for (; j < i && (products.get(j) != products.get(i)); j++) {
                }
                if (j == i) {
                    v.add(products.get(i));
                }
            }
            if (v.size() < products.size()) {
                products = v;
            }
        }
        return products;
    }

    /**
     * A new searcher is built for each comparison; query order is kept, so matching is between
     * fixed sides.
     */
    SimpleSearcher initPerfectSearcher() {
        MolSearchOptions searchOptions = new MolSearchOptions(5);
        searchOptions.setKeepQueryOrder(true);
        return SimpleSearcherFactory
                .createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
    }


    @Override
    public int compareTo(EqualableProductSet ps) {
        // Null measures sort before any non-null measures, and two null arrays compare equal.
        if (measures == null) {
            return (ps.measures == null) ? 0 : -1;
        } else {
            if (ps.measures == null) {
                return 1;
            }
        }
        // Only the common prefix is compared, so arrays that differ only in extra trailing entries
        // compare equal.
        final int n = Math.min(measures.length, ps.measures.length);
        for (int i = 0; i < n; i++) {
            double measure = measures[i];
            double psmeasure = ps.measures[i];
            // NaN sorts before any number, and two NaNs are equal at that position.
            if (Double.isNaN(measure)) {
                if (!Double.isNaN(psmeasure)) {
                    return -1;
                }
            } else {
                if (Double.isNaN(psmeasure)) {
                    return 1;
                }
                // Relative tolerance of 1e-4 times the sum of magnitudes: for 100 and 100.01,
                // epsilon is about 0.02, so they tie; for 100 and 100.05 the result is -1.
                double epsilon = (Math.abs(measure) + Math.abs(psmeasure)) * 1.0E-4;
                if (measure < psmeasure - epsilon) {
                    return -1;
                }
                if (measure > psmeasure + epsilon) {
                    return 1;
                }
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        String s;
        // Produces lines such as "CCO.\t1.5;2.0;\n", or "CCO.\tnull\n" without measures.
        if (measures == null || measures.length == 0) {
            s = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            for (double measure : measures) {
                sb.append(measure).append(";");
            }
            s = sb.toString();
        }
        return getProductsSmiles() + "\t" + s + "\n";
    }

    /**
     * Every SMILES is followed by a "."; an export failure is rethrown as
     * IllegalArgumentException.
     */
    private String getProductsSmiles() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Molecule product : products) {
                sb.append(MolExporter.exportToFormat(product, "smiles") + ".");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }

    /**
     * Used to track atom movements from reactants to products
     *
     * @param reactionMap the map from product atoms to their identifiers
     */
    public void setReactionMap(Map<MolAtom, AtomIdentifier> reactionMap) {
        this.reactionMap = reactionMap;
    }

    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return reactionMap;
    }
}
