/*
 * Decides whether an atom's charge should be drawn. It returns false when the atom is an
 * SgroupAtom whose group subscript starts or ends with + or -, or when any of the smallest groups
 * containing the atom has charge location 2, and true otherwise.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.regex.Pattern;

public class ChargeStateChecker {

    /**
     * Matches a subscript that starts with + or -, such as "+Na", or ends with one, such as
     * "NH3+".
     */
    private static final Pattern CHARGE_IN_LABEL = Pattern.compile("(^[+\\-].*)|(.*[+\\-]$)");

    public static boolean isChargeVisible(MolAtom a) {
        if (a instanceof SgroupAtom sa) {
            if (CHARGE_IN_LABEL.matcher(sa.getSgroup().getSubscript()).matches()) {
                return false;
            }
        }

        if (a.getParent() instanceof Molecule mol) {
            return mol.findSmallestSgroupsContaining(a).stream()
                .noneMatch(sg -> sg.getChargeLocation() == 2);
        }

        return true;
    }

}
