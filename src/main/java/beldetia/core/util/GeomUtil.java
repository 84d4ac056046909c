/*
 * Computes points along a line, projections onto the line through two points, and a point reached
 * by turning a direction. The projection helpers stream every atom of the given molecules through
 * u and take the extreme value.
 */
package beldetia.core.util;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.stream.DoubleStream;

/**
 * Plain 2D geometry on points (z is ignored).
 */
public final class GeomUtil {

    private GeomUtil() {
    }

    /**
     * Returns the new point p1 + r (p2 - p1).
     */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double r) {
        return new DPoint3(p1.x + r * (p2.x - p1.x), p1.y + r * (p2.y - p1.y), p1.z + r * (p2.z - p1.z));
    }

    /**
     * Returns the largest parameter u (p = p0 + u (p1 - p0)) of the projections of the atoms onto
     * the line p0-p1.
     */
    public static double getMaxUFor(DPoint3 p0, DPoint3 p1, List<Molecule> mols) {
        // An empty list, or molecules without atoms, gives negative infinity, so any real
        // parameter compares larger.
        return us(p0, p1, mols).max().orElse(Double.NEGATIVE_INFINITY);
    }

    /**
     * Returns the smallest parameter u of the projections of the atoms onto the line p0-p1.
     */
    public static double getMinUFor(DPoint3 p0, DPoint3 p1, List<Molecule> mols) {
        return us(p0, p1, mols).min().orElse(Double.POSITIVE_INFINITY);
    }

    private static DoubleStream us(DPoint3 p0, DPoint3 p1, List<Molecule> mols) {
        return mols.stream().flatMap(m -> m.atoms().stream()).mapToDouble(a -> u(p0, p1, a.getLocation()));
    }

    private static double u(DPoint3 p0, DPoint3 p1, DPoint3 p) {
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double d2 = dx * dx + dy * dy;
        // u is the dot product of p - p0 with the line direction, divided by the squared length:
        // p0 = (0,0), p1 = (2,0) and p = (1,5) give 2 / 4 = 0.5. When p0 and p1 are equal, every
        // atom gives 0.
        return d2 == 0 ? 0 : ((p.x - p0.x) * dx + (p.y - p0.y) * dy) / d2;
    }

    /**
     * Returns {x, y} of the point at distance len from p1 in the direction from p1 towards e1
     * turned by sign * angle.
     */
    public static float[] getNextDirection(DPoint3 e1, DPoint3 p1, double len, double sign, double angle) {
        // The angle of e1 as seen from p1, plus the signed turn: with e1 directly right of p1,
        // sign 1 and angle pi/2, the result is the point len above p1.
        double a = Math.atan2(e1.y - p1.y, e1.x - p1.x) + sign * angle;
        return new float[] {(float) (p1.x + len * Math.cos(a)), (float) (p1.y + len * Math.sin(a))};
    }
}
