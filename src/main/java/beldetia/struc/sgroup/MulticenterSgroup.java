package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.Map;

/**
 * A group of atoms that one central atom stands for, as in a haptic bond.
 */
public class MulticenterSgroup extends Sgroup {

    private MolAtom center;

    public MulticenterSgroup(Molecule parent, MolAtom center) {
        super(parent);
        this.center = center;
    }

    /**
     * Returns a copy whose central atom is the copy's atom.
     */
    @Override
    protected Sgroup copy(Map<Object, Object> map) {
        MulticenterSgroup n = (MulticenterSgroup) super.copy(map);
        n.center = (MolAtom) map.get(center);
        return n;
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.MULTICENTER;
    }

    /**
     * Returns true when a bond of the central atom is not a coordinate bond.
     */
    public boolean hasNonCoordinateBond() {
        for (int i = 0; i < center.getBondCount(); i++) {
            if (center.getBond(i).getBondType() != BondType.COORDINATE) {
                return true;
            }
        }
        return false;
    }
}
