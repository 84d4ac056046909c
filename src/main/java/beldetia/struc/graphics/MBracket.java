package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.List;

/**
 * A pair of square brackets around the rectangle of two corner points (model coordinates).
 */
public class MBracket extends MPolyline {

    private final double thickness;

    public MBracket(DPoint3 corner1, DPoint3 corner2, double thickness) {
        super(corner1, corner2);
        this.thickness = thickness;
    }

    /**
     * Returns the line thickness in model units.
     */
    public double getThickness() {
        return thickness;
    }

    /**
     * Returns the two bracket outlines, transformed by t.
     */
    public List<Shape> getShapes(CTransform3D t) {
        DPoint3 a = getPoint(0);
        DPoint3 b = getPoint(1);
        t.transform(a);
        t.transform(b);
        double tick = Math.abs(b.y - a.y) * 0.1;
        return List.of(bracket(Math.min(a.x, b.x), a.y, b.y, tick), bracket(Math.max(a.x, b.x), a.y, b.y, -tick));
    }

    private static Shape bracket(double x, double y1, double y2, double tick) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + tick, y1);
        p.lineTo(x, y1);
        p.lineTo(x, y2);
        p.lineTo(x + tick, y2);
        return p;
    }
}
