package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group query: this molecule is the root structure; the R-group definitions are molecules
 * whose parent is this one.
 */
public class RgMolecule extends Molecule {

    private final List<Molecule> rgroups = new ArrayList<>();

    public int getRgroupCount() {
        return rgroups.size();
    }

    /**
     * Returns the root (scaffold) structure.
     */
    public Molecule getRoot() {
        return this;
    }
}
