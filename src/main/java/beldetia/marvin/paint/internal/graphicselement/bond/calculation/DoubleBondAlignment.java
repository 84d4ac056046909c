/*
 * Chooses where the second line of a double bond goes. It is centred when both ends have visible
 * labels or both atoms are terminal. Otherwise it counts, for each neighbour outside the bond,
 * which side of the bond axis it lies on, and puts the line on the side with the larger count.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Chooses on which side of a double bond its second line goes.
 */
public class DoubleBondAlignment {

    /** CENTER: both lines beside the axis; LEFT: the second at +spacing along the normal; RIGHT: at -spacing. */
    public enum Value { ALIGN_CENTER, ALIGN_LEFT, ALIGN_RIGHT }

    private DoubleBondAlignment() {
    }

    /**
     * Centred when both ends have labels or neither end has other bonds; otherwise on the side
     * of the ring centre or of the most neighbours.
     */
    public static Value getAlignmentOf(MolBond b, boolean label1Visible, boolean label2Visible) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // && binds tighter than ||: centred when both labels show, or when each atom has only this
        // bond.
        if (label1Visible && label2Visible || a1.getBondCount() == 1 && a2.getBondCount() == 1) {
            return Value.ALIGN_CENTER;
        }
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        // screen direction (y down) and its normal (cos(t + pi/2), sin(t + pi/2))
        double t = Math.atan2(-(p2.y - p1.y), p2.x - p1.x);
        // The normal is the direction turned by +90 degrees. For a bond from (0,0) to (1,0), t is
        // 0 and the normal is (0,1).
        double nx = Math.cos(t + Math.PI / 2);
        double ny = Math.sin(t + Math.PI / 2);
        double side = 0;
        int count = 0;
        for (MolAtom a : new MolAtom[] {a1, a2}) {
            for (MolAtom l : a.getLigands()) {
                if (l != a1 && l != a2) {
                    DPoint3 q = l.getLocation();
                    // The y term is subtracted to match the y-down angle. With the bond above, a
                    // neighbour at (0,1) gives -1 (right) and one at (0,-1) gives +1 (left).
                    side += Math.signum((q.x - p1.x) * nx - (q.y - p1.y) * ny);
                    // A neighbour bonded to both atoms, as in a three-membered ring, is counted
                    // twice.
                    count++;
                }
            }
        }
        // A tie is centred only when one end is terminal. When both ends have other bonds, the tie
        // falls to 638 and gives left.
        if (count == 0 || side == 0 && (a1.getBondCount() == 1 || a2.getBondCount() == 1)) {
            return Value.ALIGN_CENTER;
        }
        // side counts a neighbour on each side as -1 and +1, so left needs at least as many
        // neighbours on the +normal side.
        return side >= 0 ? Value.ALIGN_LEFT : Value.ALIGN_RIGHT;
    }
}
