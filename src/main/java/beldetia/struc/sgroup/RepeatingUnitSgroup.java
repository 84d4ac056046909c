package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A structural repeating unit of a polymer.
 */
public class RepeatingUnitSgroup extends Sgroup {

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent);
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.SRU;
    }
}
