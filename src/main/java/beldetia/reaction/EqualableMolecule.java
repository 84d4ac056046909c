package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper to {@link beldetia.struc.Molecule} with a
 * definition of equality different from {@link Object#equals(Object)},
 * so that it can be used for uniquification based on structural equivalence by
 * {@link java.util.Set} implementations
 */
public class EqualableMolecule implements ReactionUtil.MoleculeWrapper {
    private static final System.Logger logger = System.getLogger(EqualableMolecule.class.getName());
    /**
     * Depth passed to HashCode.getHashCode for single molecules.
     */
    private static final int HASHCODE_RECURSION_LEVEL = 15;

    private final Molecule mol;
    private List<EqualableMolecule> products;
    /**
     * Zero means not computed yet. A molecule whose real hash is 0 is rehashed on every call.
     */
    private int hashcode = 0;

    /**
     * Constructs a wrapper around a molecule
     *
     * @param mol the molecule
     */
    public EqualableMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Returns the internal molecule that is wrapped in this object.
     *
     * @return the wrapped molecule
     */
    public Molecule getMolecule() {
        return mol;
    }

    @Override
    public Molecule molecule() {
        return mol;
    }

    private SimpleSearcher initPerfectSearcher() {
        // A new searcher is built for every equals() call.
        MolSearchOptions searchOptions = new MolSearchOptions(5);
        searchOptions.setKeepQueryOrder(true);
        searchOptions.setStereoSearchType(0);
        return SimpleSearcherFactory
                .createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EqualableMolecule other)) {
            return false;
        }
        // reactions are compared by their products, single molecules by a strict structure search
        if (mol instanceof RxnMolecule && other.mol instanceof RxnMolecule) {
            // Both sides are reactions: product lists are compared element by element, so product
            // order matters. If only one side is a reaction, the else branch compares the whole
            // molecules.
            return this.getProducts().equals(other.getProducts());
        } else {
            try {
                SimpleSearcher perfectSearcher = initPerfectSearcher();
                perfectSearcher.setTarget(mol);
                perfectSearcher.setQuery(other.mol);
                return perfectSearcher.findNextHit() != null;
            } catch (SearchException e) {
                logger.log(System.Logger.Level.ERROR, "Error occurred during search.", e);
                // A failed search is logged and counts as not equal.
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        if (hashcode == 0) {
            regenHashCode();
        }
        return hashcode;
    }

    private void regenHashCode() {
        if (mol instanceof RxnMolecule) {
            // Hashes the wrapped product list, matching the product comparison in equals().
            hashcode = getProducts().hashCode();
        } else {
            hashcode = new HashCode().getHashCode(mol, HASHCODE_RECURSION_LEVEL);
        }
    }

    @Override
    public String toString() {
        try {
            // Exporter IO errors are rethrown unchecked.
            return MolExporter.exportToFormat(mol, "cxsmiles:u");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * If the molecule wrapped is a reaction molecule, this method returns a list of the products
     * wrapped into an {@link EqualableMolecule} instance. If this object wrapped a single molecule,
     * the list returned is empty.
     *
     * @return the list of the products wrapped into instances of this class.
     */
    List<EqualableMolecule> getProducts() {
        // The wrapped product list is built once and cached. A non-reaction molecule gets an empty
        // immutable list.
        if (products == null) {
            if (mol instanceof RxnMolecule) {
                products = new ArrayList<>();
                for (Molecule p : ((RxnMolecule) mol).getProducts()) {
                    products.add(new EqualableMolecule(p));
                }
            } else {
                products = List.of();
            }
        }
        return products;
    }
}
