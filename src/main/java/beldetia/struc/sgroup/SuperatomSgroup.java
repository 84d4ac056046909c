package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * An abbreviation group: its atoms may be shown as one label (the subscript).
 */
public class SuperatomSgroup extends Sgroup {

    private String subscript;

    public SuperatomSgroup(Molecule parent, String subscript) {
        super(parent);
        this.subscript = subscript;
    }

    public String getSubscript() {
        return subscript;
    }
}
