/*
 * Maps model points to view points and back by changing the given point. X and y are scaled and
 * shifted, y is optionally mirrored, and z is only scaled, never shifted.
 */
package beldetia.struc;

/**
 * An affine 3D transform: a uniform scale, an optional flip of the y axis and a translation.
 * Views use it to turn model points (y up) into screen points (y down).
 */
public class CTransform3D {

    private final double scale;
    private final double ySign;
    private final double tx;
    private final double ty;

    /**
     * Creates a transform that scales points by scale and then shifts them by (tx, ty).
     *
     * @param flipY true to turn the y axis over, as screens need
     */
    public CTransform3D(double scale, boolean flipY, double tx, double ty) {
        this.scale = scale;
        // Keeping the flip as a factor of plus or minus 1 lets transform and invTransform use one
        // formula either way.
        this.ySign = flipY ? -1 : 1;
        this.tx = tx;
        this.ty = ty;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Transforms the point in place.
     */
    public void transform(DPoint3 p) {
        // With scale 20, flipY, tx 100 and ty 50, the point (1, 2, 0) becomes (120, 10, 0).
        p.x = scale * p.x + tx;
        p.y = ySign * scale * p.y + ty;
        p.z = scale * p.z;
    }

    /**
     * Transforms the point back in place.
     */
    public void invTransform(DPoint3 p) {
        // This undoes transform step by step: (120, 10, 0) goes back to (1, 2, 0) with the same
        // settings.
        p.x = (p.x - tx) / scale;
        p.y = (p.y - ty) / (ySign * scale);
        p.z = p.z / scale;
    }
}
