/*
 * Sorts a structure bond for painting: isQueryLike says whether its type is one of the four query
 * kinds that each stand for more than one plain bond.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.struc.MolBond;

/**
 * Bond kinds as painting sees them.
 */
public class BondType {

    private BondType() {
    }

    /**
     * Returns whether the bond is of a query kind.
     *
     * @return true for query bond kinds (any, single or double, single or aromatic, double or
     * aromatic)
     */
    public static boolean isQueryLike(MolBond b) {
        // Every other bond type goes to default and gives false. A null bond, or a null type from
        // getBondType, throws NullPointerException.
        switch (b.getBondType()) {
        case ANY:
        case SINGLE_OR_DOUBLE:
        case SINGLE_OR_AROMATIC:
        case DOUBLE_OR_AROMATIC:
            return true;
        default:
            return false;
        }
    }
}
