/*
 * Static helpers around a reaction run: building an output reaction from reactant copies and the
 * product molecules themselves, picking and fusing products, gathering reactant properties and
 * writing them onto a molecule, and turning molecules into text. getSelectedMoleculeProperties
 * builds a Properties object in the form that setProperties writes onto a molecule. No state is
 * kept between calls; every method works only on its arguments.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Helpers of the reaction engine for reactions, molecule lists and properties.
 */
public final class ReactionUtil {

    /**
     * Something that holds a molecule.
     */
    interface MoleculeWrapper {
        /**
         * unwrap reads molecules through this accessor and copies them only when asked to.
         */
        Molecule molecule();
    }

    private ReactionUtil() {
    }

    /**
     * Boxes the values into a new list in the same order; a null array stays null, while an empty
     * array gives an empty list.
     */
    static List<Integer> asListOrNull(int[] values) {
        return values == null ? null : Arrays.stream(values).boxed().collect(Collectors.toList());
    }

    /**
     * Drops data derived from the structures. The molecule model caches nothing, so there is
     * nothing to drop.
     */
    static void clearCachedInfo(List<Molecule> mols) {
    }

    /**
     * Creates a reaction of copies of the reactants and of the product molecules themselves
     * (their atoms are the keys of reaction maps).
     *
     * @param reactants the reactants
     * @param products the products, null for a reaction without products
     * @param agents not used
     * @param keepReactants not used
     * @return the new reaction
     */
    static RxnMolecule createReactionMolecule(List<Molecule> reactants, List<Molecule> products, Molecule[] agents, boolean keepReactants) {
        RxnMolecule rxn = new RxnMolecule();
        for (Molecule reactant : reactants) {
            rxn.addComponent(reactant.clone(), RxnMolecule.REACTANTS);
        }
        // A null product list gives a reaction with reactants only, the same as an empty list.
        if (products != null) {
            for (Molecule product : products) {
                rxn.addComponent(product, RxnMolecule.PRODUCTS);
            }
        }
        return rxn;
    }

    /**
     * Returns the products at the given indices.
     *
     * @return the products at the given zero-based indices in their order, or all products for no
     * indices
     */
    static List<Molecule> extract(List<Molecule> products, List<Integer> indices) {
        // With no indices the same list object is returned, not a copy; otherwise the result is an
        // unmodifiable list, and an index outside 0..size-1 throws IndexOutOfBoundsException.
        // Example: products [A, B, C] with indices [2, 0] give [C, A]; a repeated index repeats
        // the product.
        return indices.isEmpty() ? products : indices.stream().map(products::get).toList();
    }

    /**
     * Returns the given molecules fused into one.
     *
     * @return a new molecule with copies of the given ones as disconnected parts
     */
    static Molecule fuseStructures(List<Molecule> mols) {
        // An empty list gives an empty molecule.
        Molecule fused = new Molecule();
        for (Molecule mol : mols) {
            fused.fuse(mol.clone());
        }
        return fused;
    }

    /**
     * Collects reactant properties to copy to the products.
     *
     * @param reactants the reactants
     * @param copyAll every property of every reactant (a later reactant overwrites an earlier one)
     * @param toCopy the properties to copy when not all are copied
     * @return the properties, never null
     */
    static Properties getSelectedMoleculeProperties(List<Molecule> reactants, boolean copyAll,
                                                    Collection<ReactorOptions.ReactantPropertyToCopy> toCopy) {
        Properties properties = new Properties();
        // copyAll takes priority, so toCopy is ignored whenever it is set; keys whose string value
        // is null are skipped rather than stored.
        if (copyAll) {
            for (Molecule reactant : reactants) {
                for (String key : reactant.properties().getKeys()) {
                    String value = MPropHandler.getPropertyString(reactant, key);
                    if (value != null) {
                        properties.setProperty(key, value);
                    }
                }
            }
        } else if (toCopy != null) {
            for (ReactorOptions.ReactantPropertyToCopy p : toCopy) {
                // An entry whose reactant index is past the end of the list is skipped instead of
                // throwing; values are stored under the target key, so of two entries with the
                // same target the later one wins.
                String value = p.reactantIndex() < reactants.size()
                        ? MPropHandler.getPropertyString(reactants.get(p.reactantIndex()), p.source()) : null;
                if (value != null) {
                    properties.setProperty(p.target(), value);
                }
            }
        }
        return properties;
    }

    /**
     * Null properties change nothing; only entries with string keys and values are copied, and
     * molecule properties under other keys are kept.
     */
    static void setProperties(Molecule mol, Properties properties) {
        if (properties != null) {
            properties.stringPropertyNames().forEach(key -> mol.setProperty(key, properties.getProperty(key)));
        }
    }

    /**
     * Returns the molecule as text.
     *
     * @return the molecule in the first of the formats that can hold it, or a placeholder text
     */
    public static String toFormat(Molecule mol, String... formats) {
        // Formats are tried in the given order and an IOException or runtime failure moves on to
        // the next, so this never throws for a failed export; with no formats, or when all fail,
        // the placeholder text is returned.
        for (String format : formats) {
            try {
                return MolExporter.exportToFormat(mol, format);
            } catch (IOException | RuntimeException e) {
                // the next format is tried
            }
        }
        return "<molecule not exportable>";
    }

    static String toFormat(List<Molecule> mols, String... formats) {
        // Each molecule is converted on its own and the texts are joined with single spaces; an
        // empty list gives an empty string.
        return mols.stream().map(mol -> toFormat(mol, formats)).collect(Collectors.joining(" "));
    }

    /**
     * The result follows the iteration order of the wrappers.
     */
    static List<Molecule> unwrap(Collection<? extends MoleculeWrapper> wrappers, boolean clone) {
        List<Molecule> mols = new ArrayList<>(wrappers.size());
        for (MoleculeWrapper wrapper : wrappers) {
            mols.add(clone ? wrapper.molecule().clone() : wrapper.molecule());
        }
        return mols;
    }
}
