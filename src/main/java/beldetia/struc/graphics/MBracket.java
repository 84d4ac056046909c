/*
 * Draws square brackets for a polyline whose points are taken in pairs, one bracket per pair.
 * Short end ticks are turned toward the centre of all points, computed after transformation.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Square brackets, one along each pair of points (model coordinates), their ends bent toward the
 * middle of all points.
 */
public class MBracket extends MPolyline {

    private final double thickness;

    public MBracket(double thickness, DPoint3... ends) {
        super(ends);
        this.thickness = thickness;
    }

    /**
     * Returns the line thickness in model units.
     */
    public double getThickness() {
        return thickness;
    }

    /**
     * Returns the bracket outlines, transformed by t.
     */
    public List<Shape> getShapes(CTransform3D t) {
        List<DPoint3> p = new ArrayList<>();
        DPoint3 mid = new DPoint3(0, 0, 0);
        // Each point is a copy from getPoint, transformed in place, so the stored points stay in
        // model coordinates; mid becomes the mean of the transformed x and y.
        for (int i = 0; i < getPointCount(); i++) {
            p.add(getPoint(i));
            t.transform(p.get(i));
            mid.x += p.get(i).x / getPointCount();
            mid.y += p.get(i).y / getPointCount();
        }
        List<Shape> l = new ArrayList<>();
        // Points go in pairs (0,1), (2,3) and so on; with an odd count the last point gets no
        // bracket but still counts in mid.
        for (int i = 0; i + 1 < p.size(); i += 2) {
            l.add(bracket(p.get(i), p.get(i + 1), mid));
        }
        return l;
    }

    /**
     * Returns the bracket from a to b, its ends bent at right angles toward mid, a tenth of its
     * length long.
     */
    private static Shape bracket(DPoint3 a, DPoint3 b, DPoint3 mid) {
        // (tx, ty) is b minus a turned a quarter turn and scaled to a tenth. Example: a (0,0), b
        // (0,10), mid (5,5) gives (-1,0), dot product -5, sign -1, so the ticks end at +x, toward
        // mid. With mid on the line the sign is 0 and the ticks have no length.
        double tx = (a.y - b.y) * 0.1;
        double ty = (b.x - a.x) * 0.1;
        double sign = Math.signum(tx * (mid.x - a.x) + ty * (mid.y - a.y));
        Path2D p = new Path2D.Double();
        p.moveTo(a.x + sign * tx, a.y + sign * ty);
        p.lineTo(a.x, a.y);
        p.lineTo(b.x, b.y);
        p.lineTo(b.x + sign * tx, b.y + sign * ty);
        return p;
    }
}
