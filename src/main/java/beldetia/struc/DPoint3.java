/*
 * Mutable 3D point with public coordinates. Add, subtract and scale change this point in place,
 * while distance, conversion and clone leave it unchanged. Equality and hashing use the exact
 * coordinate bits.
 */
package beldetia.struc;

/**
 * A point or vector in 3D space. Points are equal when their coordinates are.
 */
public class DPoint3 implements Cloneable {

    public double x;
    public double y;
    public double z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    /**
     * Full 3D Euclidean distance: (0,0,5) and (3,4,0) are about 7.07 apart.
     */
    public double distance(DPoint3 p) {
        return Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + (z - p.z) * (z - p.z));
    }

    /**
     * Returns the distance of the x/y parts.
     */
    public double distance2D(DPoint3 p) {
        // Ignores z, so (0,0,5) and (3,4,0) are 5 apart here. Math.hypot avoids overflow in the
        // intermediate squares.
        return Math.hypot(x - p.x, y - p.y);
    }

    public java.awt.geom.Point2D toPoint2D() {
        // Drops z.
        return new java.awt.geom.Point2D.Double(x, y);
    }

    @Override
    public DPoint3 clone() {
        // Goes through the copy constructor, so no CloneNotSupportedException can arise.
        return new DPoint3(this);
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which keeps equals
        // consistent with Double.hashCode.
        return o instanceof DPoint3 p && Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0
                && Double.compare(z, p.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }
}
