/*
 * Screen geometry for bonds. It finds where a segment crosses a shape's flattened outline, which
 * GeometryUtils works out. It also gives each bond at an atom an angle relative to one chosen
 * bond. Angles come from atom locations with the y difference negated, so they are measured on the
 * screen with y pointing down.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.marvin.geom.GeometryUtils;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Geometry of bonds on the screen (y down).
 */
public class BondGeometry {

    private BondGeometry() {
    }

    /**
     * Returns where the segment crosses the outline of the shape.
     *
     * @return the points where the segment crosses the flattened outline of the shape
     */
    public static List<Point2D> getIntersectionPoints(Shape shape, Line2D line, double flatness) {
        return GeometryUtils.intersection(shape, line, flatness);
    }

    /**
     * Returns the crossing of the segment with the outline of the shape farthest from its start.
     *
     * @return the crossing farthest from the start of the line, or null
     */
    public static Point2D getFurthestIntersectionPointFromLineP1(Shape shape, Line2D line, double flatness) {
        List<Point2D> l = getIntersectionPoints(shape, line, flatness);
        // Takes the last crossing as the farthest, which holds when the list runs from the start
        // of the line outward. No crossing gives null.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /**
     * Returns the angles of the bonds of the atom relative to b.
     *
     * @return for each bond of the atom (same index) its angle at the atom relative to the
     * direction of b, in (-pi, pi]; b itself gets 0
     */
    public static double[] getConnectingBondsRelativeTangent(MolBond b, MolAtom a) {
        return angles(b, a, 1);
    }

    /**
     * Returns the angles of the bonds of the atom relative to b, sign flipped for use at b's other atom.
     *
     * @return the same measured from the other end, so that positive still means the same side of b
     */
    public static double[] getConnectingBondsRelativeTangentInverse(MolBond b, MolAtom a) {
        return angles(b, a, -1);
    }

    /**
     * sign is 1 or -1; -1 flips every angle for use at the other end of b.
     */
    private static double[] angles(MolBond b, MolAtom a, int sign) {
        // Reference direction: from a along b, towards b's other atom.
        double base = direction(a, b.getOtherAtom(a));
        // Index i matches a.getBond(i), so callers can look bonds up by position.
        double[] r = new double[a.getBondCount()];
        for (int i = 0; i < r.length; i++) {
            MolBond o = a.getBond(i);
            // The slot of b itself is left at the array default of 0. The check compares identity.
            if (o != b) {
                double d = sign * (direction(a, o.getOtherAtom(a)) - base);
                // atan2 of sin and cos folds any difference into [-pi, pi]. For example, 3pi/2
                // becomes -pi/2.
                r[i] = Math.atan2(Math.sin(d), Math.cos(d));
                // Example: the other atom is due east and a neighbour is due west. d is -pi, and
                // atan2 rounds to -Math.PI, which is moved to pi to keep the range (-pi, pi].
                if (r[i] == -Math.PI) {
                    r[i] = Math.PI;
                }
            }
        }
        return r;
    }

    /**
     * Returns the direction from one atom to another on the screen.
     *
     * @return the screen angle (y down) from atom a to atom o
     */
    private static double direction(MolAtom a, MolAtom o) {
        DPoint3 p = a.getLocation();
        DPoint3 q = o.getLocation();
        // Negating dy turns a y-up location difference into the y-down screen angle. A point one
        // unit higher in y gives -pi/2.
        return Math.atan2(-(q.y - p.y), q.x - p.x);
    }
}
