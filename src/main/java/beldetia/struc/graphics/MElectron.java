/*
 * Stores one electron's model location and radius. The location is copied on construction and
 * again on every read, and getLocation applies t to its own copy, so transforming a returned point
 * never moves the stored one.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

/**
 * One electron drawn as a dot (model location, radius in screen units).
 */
public class MElectron {

    private final DPoint3 location;
    private final double radius;

    public MElectron(DPoint3 location, double radius) {
        this.location = location.clone();
        this.radius = radius;
    }

    /**
     * Returns the location transformed by t (null: untransformed), a new point.
     */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = location.clone();
        if (t != null) {
            t.transform(p);
        }
        return p;
    }

    public double getRadius() {
        return radius;
    }
}
