/*
 * Holds an aromatic ring as the screen points of its atoms, in order, and derives the inner circle
 * from them. The circle's centre is the mean of the points. Its radius is the nearest bond's
 * distance from that centre less the spacing, but never less than the thickness.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * An aromatic ring on the screen: the screen points of its atoms.
 */
public class RingData {

    private final List<Point2D> points;
    private final Color color;

    /**
     * Creates a ring from the screen points of its atoms.
     *
     * @param color the colour of the circle, null for the foreground
     */
    public RingData(List<Point2D> points, Color color) {
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element.
        this.points = List.copyOf(points);
        this.color = color;
    }

    /**
     * Returns the circle drawn inside the ring.
     *
     * @return the inner circle: centred on the ring, its radius the smallest distance from the
     * centre to a bond less the spacing
     */
    public Shape getEllipse(double spacing, double thickness) {
        double cx = 0;
        double cy = 0;
        for (Point2D p : points) {
            // Dividing each term by the size gives the arithmetic mean without a separate sum.
            cx += p.getX() / points.size();
            cy += p.getY() / points.size();
        }
        double r = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            Point2D p = points.get(i);
            Point2D q = points.get((i + 1) % points.size());
            // ptSegDist measures to the segment, not the infinite line, so an uneven ring still
            // gets a distance inside its edges.
            r = Math.min(r, Line2D.ptSegDist(p.getX(), p.getY(), q.getX(), q.getY(), cx, cy));
        }
        // Example: a regular hexagon with side 30 has its edges 25.98 from the centre. Spacing 8
        // gives r 17.98; if that were below thickness, r would be thickness.
        r = Math.max(r - spacing, thickness);
        return new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
    }

    /**
     * Returns the colour of the circle.
     *
     * @return the colour, null for the foreground
     */
    public Color getColor() {
        return color;
    }

    /**
     * Returns the wire thickness of the circle.
     *
     * @return the wire thickness of the circle, null to keep the current one
     */
    public Double getThickness() {
        // Always null, so a caller keeps its current stroke for every ring.
        return null;
    }
}
