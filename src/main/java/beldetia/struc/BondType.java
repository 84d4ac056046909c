/*
 * Names the bond kinds for the MolBond type codes. The constant order must match codes 1 to 10,
 * because of indexes by code minus one.
 */
package beldetia.struc;

/**
 * Kinds of bonds, as {@link MolBond#getBondType()} gives them from the type code.
 */
public enum BondType {
    SINGLE, DOUBLE, TRIPLE, AROMATIC, SINGLE_OR_DOUBLE, SINGLE_OR_AROMATIC, DOUBLE_OR_AROMATIC, ANY, COORDINATE,
    HYDROGEN;

    /**
     * Returns the kind of the type code 1..10 (other codes are single bonds).
     */
    static BondType of(int type) {
        // Code 4 gives values()[3], which is AROMATIC. Codes 0 and 11 both give SINGLE.
        return type >= 1 && type <= 10 ? values()[type - 1] : SINGLE;
    }
}
