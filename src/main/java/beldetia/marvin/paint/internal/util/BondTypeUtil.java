/*
 * Classifies bonds by how many lines draw them and decides whether a bond counts as bold at a
 * given atom.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class BondTypeUtil {
    
    /**
     * The single, double and triple sets do not overlap; a bond type in none of them returns false
     * from all three.
     */
    public static boolean isSingleLine(MolBond bond) {
        boolean result;
        switch (bond.getBondType()) {
            case ANY:
            case COORDINATE:
            case HYDROGEN:
            case SINGLE:
                result = true;
                break;

            default:
                result = false;
        }
        return result;
    }

    public static boolean isDoubleLine(MolBond bond) {
        boolean result;
        switch (bond.getBondType()) {
            case AROMATIC:
            case DOUBLE:
            case DOUBLE_OR_AROMATIC:
            case SINGLE_OR_AROMATIC:
                result = true;
                break;

            default:
                result = false;
        }
        return result;
    }

    public static boolean isTripleLine(MolBond bond) {
        boolean result;
        switch (bond.getBondType()) {
            case SINGLE_OR_DOUBLE:
            case TRIPLE:
                result = true;
                break;

            default:
                result = false;
        }
        return result;
    }

    public static boolean isConsideredBoldBondAtAtom(MolBond bond, MolAtom atom) {
        int stereoFlags = bond.getFlags() & MolBond.STEREO1_MASK;
        // Bold and hashed bonds count at either end. A bond with an up or down flag counts only at
        // its second atom, and not when its flags fill the whole stereo mask.
        return bond.isBold()
                || bond.isHashed()
                || ((stereoFlags & MolBond.UP) != 0 || (stereoFlags & MolBond.DOWN) != 0)
                        && stereoFlags != MolBond.STEREO1_MASK
                        && atom == bond.getAtom2();
    }
}
