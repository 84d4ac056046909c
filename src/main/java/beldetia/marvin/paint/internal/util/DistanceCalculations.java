/*
 * Measures 2D distances between atoms, points and line segments after applying a view transform.
 * Atom positions come from getTransformedAtomLocation, which passes each atom's location to the
 * transform before use. The segment distance clamps to the nearer endpoint when the point falls
 * beyond either end.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class DistanceCalculations {

    public static double calculate2DDistance(MolAtom a1, MolAtom a2,
            CTransform3D transform) {
        DPoint3 loc1 = getTransformedAtomLocation(a1, transform);
        DPoint3 loc2 = getTransformedAtomLocation(a2, transform);
        return loc1.distance2D(loc2);
    }

    public static double calculate2DDistance(MolAtom a, double x, double y,
            CTransform3D transform) {
        DPoint3 p = getTransformedAtomLocation(a, transform);
        return p.distance2D(new DPoint3(x, y, 0));
    }

    public static boolean isLabelOfAtomContainingAtom(MolAtom host, MolAtom tocheck, CTransform3D transform) {
        DPoint3 checkLocation = getTransformedAtomLocation(tocheck, transform);
        // The host's label test receives the transformed coordinates of the checked atom.
        return host.insideLabel(checkLocation.x, checkLocation.y);        
    }
    
    public static MolAtom findNearestAtom(DPoint3 point, CTransform3D transform, MolAtom... atoms) {
        // Returns null for no atoms; on equal distances the earliest atom wins, since only a
        // strictly smaller distance replaces it.
        if (atoms == null || atoms.length == 0) {
            return null;
        }
        double minDistance = Double.MAX_VALUE, currentDistance;
        MolAtom retval = null;
        for (MolAtom atom : atoms) {
            if ((currentDistance = calculate2DDistance(atom, point.x, point.y, transform)) < minDistance) {
                minDistance = currentDistance;
                retval = atom;
            }
        }
        return retval;
    }

    public static MolAtom findNearestAtom(MolAtom examinedAtom, CTransform3D transform, MolAtom... atoms) {
        DPoint3 atomLoc = getTransformedAtomLocation(examinedAtom, transform);
        return findNearestAtom(atomLoc, transform, atoms);
    }

    public static double distanceFromBond(MolBond bond, CTransform3D transform, MolAtom atom) {
        DPoint3 examinedAtomLoc = getTransformedAtomLocation(atom, transform);
        return DistanceCalculations.distanceFromAtomPair(bond.getAtom1(), bond.getAtom2(), transform, examinedAtomLoc.x, examinedAtomLoc.y);
    }

    public static double distanceFromAtomPair(MolAtom a1, MolAtom a2, CTransform3D transform, double x, double y) {
        DPoint3 a1loc = getTransformedAtomLocation(a1, transform);
        DPoint3 a2loc = getTransformedAtomLocation(a2, transform);
        return distanceFromLineSegment(a1loc, a2loc, new DPoint3(x, y, 0));

    }

    public static double distanceFromLineSegment(DPoint3 p1, DPoint3 p2, CTransform3D transform, MolAtom examinedAtom) {
        return distanceFromLineSegment(p1, p2, examinedAtom.getLocation(), transform);
    }

    public static double distanceFromLineSegment(DPoint3 p1, DPoint3 p2, DPoint3 p3, CTransform3D transform) {
        // All three points are given to the transform before the segment distance is taken, so
        // callers pass points in the untransformed frame.
        transform.transform(p1);
        transform.transform(p2);
        transform.transform(p3);
        return distanceFromLineSegment(p1, p2, p3);
    }

    public static double distanceFromLineSegment(DPoint3 point1, DPoint3 point2, DPoint3 examinedPoint) {
        double distance2 = 0;
        double segmentLength2 = dist2(point1, point2);
        // A zero-length segment reduces to the distance from its single point.
        if (segmentLength2 == 0) {
            distance2 = dist2(examinedPoint, point1);
        } else {
            double dotProduct
                    = (examinedPoint.x - point1.x) * (point2.x - point1.x)
                    + (examinedPoint.y - point1.y) * (point2.y - point1.y);
            // projection is where the foot of the perpendicular falls along the segment, 0 at
            // point1 and 1 at point2. For (0,0)–(4,0) and (2,3) it is 8 / 16 = 0.5, giving foot
            // (2,0) and distance 3.
            double projection = dotProduct / segmentLength2;
            // Beyond either end the nearer endpoint is used: (−3,4) projects to −0.75 and measures
            // 5 from (0,0).
            if (projection < 0) {
                distance2 = dist2(examinedPoint, point1);
            } else if (projection > 1) {
                distance2 = dist2(examinedPoint, point2);
            } else {
                distance2 = dist2(examinedPoint, new DPoint3(point1.x
                        + projection * (point2.x - point1.x), point1.y
                        + projection * (point2.y - point1.y), 0));
            }
        }
        return Math.sqrt(distance2);
    }

    private static double sqr(double f) {
        return f * f;
    }

    /**
     * Only x and y enter the squared distance, so z never affects results here.
     */
    private static double dist2(DPoint3 v, DPoint3 w) {
        return sqr(v.x - w.x) + sqr(v.y - w.y);
    }

    public static DPoint3 getTransformedAtomLocation(MolAtom a,
            CTransform3D transformation) {
        // The location returned by the atom is passed to the transform and then returned, so the
        // result is in the transform's frame.
        DPoint3 ret = a.getLocation();
        transformation.transform(ret);
        return ret;
    }
}
