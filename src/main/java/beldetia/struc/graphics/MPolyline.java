/*
 * Stores a polyline's points and one head flag per point; subclasses set flags in their
 * constructors to mark arrow heads. Points are copied when read, and isArrow reports whether any
 * flag is nonzero.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

import java.awt.Color;

/**
 * A line through points (model coordinates), possibly with arrow heads.
 */
public class MPolyline extends MObject {

    /** Head flag at a point: a plain (filled) arrow head. */
    public static final int HEAD_FILLED = 64;

    /**
     * The array is a copy of the caller's, but the DPoint3 objects in it are the caller's own.
     */
    private final DPoint3[] points;
    private final int[] arrowFlags;

    public MPolyline(DPoint3... points) {
        this.points = points.clone();
        // One flag per point, all 0 (no head) at first; an index outside the points throws
        // ArrayIndexOutOfBoundsException.
        arrowFlags = new int[points.length];
    }

    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns the point, a copy.
     */
    public DPoint3 getPoint(int i) {
        return points[i].clone();
    }

    /**
     * Returns true when a point has an arrow head.
     */
    public boolean isArrow() {
        for (int f : arrowFlags) {
            if (f != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the head flags at the point, 0 = no head.
     */
    public int getArrowFlags(int i) {
        return arrowFlags[i];
    }

    public void setArrowFlags(int i, int flags) {
        arrowFlags[i] = flags;
    }

    /**
     * Returns the line colour, null = foreground.
     */
    public Color getLineColor() {
        return null;
    }
}
