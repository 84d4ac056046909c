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

    @Override
    public boolean equals(Object o) {
        return o instanceof DPoint3 p && Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0
                && Double.compare(z, p.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }
}
