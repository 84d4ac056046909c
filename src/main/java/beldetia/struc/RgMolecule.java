/*
 * Models an R-group query whose root is the molecule itself; it reports no R-group definitions,
 * since getRgroupCount always returns 0.
 */
package beldetia.struc;

/**
 * An R-group query: this molecule is the root structure; the R-group definitions are molecules
 * whose parent is this one.
 */
public class RgMolecule extends Molecule {

    public int getRgroupCount() {
        return 0;
    }

    /**
     * Returns the root (scaffold) structure.
     */
    public Molecule getRoot() {
        return this;
    }
}
