/*
 * Represents a polymer repeating unit holding its subscript label, an optional connectivity code
 * and optional brackets, all fixed at construction and read back unchanged; it reports the SRU
 * kind.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;

/**
 * A structural repeating unit of a polymer.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private final String subscript;
    private final String connectivity;
    /**
     * Held by reference, so the clone made by Sgroup.copy shares the same MBracket object with the
     * original.
     */
    private final MBracket bracket;

    /**
     * Creates a repeating unit.
     *
     * @param subscript the label at the brackets, e.g. n
     * @param connectivity HT (head to tail), HH or EU; null = not given
     * @param bracket the brackets round the unit, or null
     */
    public RepeatingUnitSgroup(Molecule parent, String subscript, String connectivity, MBracket bracket) {
        super(parent);
        this.subscript = subscript;
        this.connectivity = connectivity;
        this.bracket = bracket;
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.SRU;
    }

    public String getSubscript() {
        return subscript;
    }

    public String getConnectivity() {
        return connectivity;
    }

    public MBracket getBracket() {
        return bracket;
    }
}
