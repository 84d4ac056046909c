/*
 * Defines an atom that points back to its abbreviation group and takes the group's subscript as
 * its alias string when constructed.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom that stands for a contracted abbreviation group.
 */
public class SgroupAtom extends MolAtom {

    private final SuperatomSgroup sgroup;

    public SgroupAtom(SuperatomSgroup sgroup) {
        super(136);
        this.sgroup = sgroup;
        setAliasstr(sgroup.getSubscript());
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }
}
