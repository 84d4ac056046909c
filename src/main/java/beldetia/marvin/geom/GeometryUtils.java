/*
 * Finds the points where a line segment meets the outline of a java.awt Shape. The PathIterator
 * flattens the outline into straight edges, and each edge is tested against the segment with a
 * parametric solve. The hits are then sorted by distance from the segment's first point. Curved
 * outlines are therefore approximated, and the points are only as exact as the flatness allows.
 */
package beldetia.marvin.geom;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Geometry on java.awt shapes.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /**
     * Returns where the segment crosses the outline of the shape, flattened with flatness 0.1.
     *
     * @return the points where the segment crosses the outline of the shape (flattened), nearest
     * to the start of the segment first
     */
    public static List<Point2D> intersection(Shape shape, Line2D line) {
        return intersection(shape, line, 0.1);
    }

    /**
     * Returns where the segment crosses the outline of the shape, flattened as given.
     *
     * @param flatness the flatness of the outline's curves
     */
    public static List<Point2D> intersection(Shape shape, Line2D line, double flatness) {
        List<Point2D> l = new ArrayList<>();
        // A flattening iterator reports only MOVETO, LINETO and CLOSE, so only the first two slots
        // of this buffer are read.
        double[] c = new double[6];
        double sx = 0;
        double sy = 0;
        double px = 0;
        double py = 0;
        for (PathIterator it = shape.getPathIterator(null, flatness); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                // A MOVETO starts a new subpath and adds no edge. It records the subpath start,
                // which a later CLOSE returns to, and sets the previous point.
                sx = px = c[0];
                sy = py = c[1];
                continue;
            }
            // CLOSE carries no coordinates, so its edge runs back to the subpath start. For a
            // rectangle, for example, the side from the last corner back to the first comes from
            // this case.
            double x = type == PathIterator.SEG_CLOSE ? sx : c[0];
            double y = type == PathIterator.SEG_CLOSE ? sy : c[1];
            Point2D p = cross(line, px, py, x, y);
            if (p != null) {
                l.add(p);
            }
            px = x;
            py = y;
        }
        // Nearest-first order comes from the distance to P1. A segment passing exactly through a
        // vertex shared by two edges hits both edges (u = 1 on one, u = 0 on the next), so that
        // point appears twice.
        l.sort(Comparator.comparingDouble(p -> p.distance(line.getP1())));
        return l;
    }

    private static Point2D cross(Line2D l, double x3, double y3, double x4, double y4) {
        double x1 = l.getX1();
        double y1 = l.getY1();
        double dx = l.getX2() - x1;
        double dy = l.getY2() - y1;
        double ex = x4 - x3;
        double ey = y4 - y3;
        // d is the cross product of the two direction vectors. Zero means the segments are
        // parallel or collinear, or one has zero length, and no point is reported even when they
        // overlap.
        double d = dx * ey - dy * ex;
        if (d == 0) {
            return null;
        }
        // t is the position along the query segment and u the position along the edge; a hit needs
        // both in [0,1]. For segment (0,0)-(2,0) and edge (1,-1)-(1,1): d = 2*2 - 0 = 4, t = (1*2
        // - (-1)*0)/4 = 0.5 and u = (1*0 - (-1)*2)/4 = 0.5, which gives the point (1,0).
        double t = ((x3 - x1) * ey - (y3 - y1) * ex) / d;
        double u = ((x3 - x1) * dy - (y3 - y1) * dx) / d;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1 ? new Point2D.Double(x1 + t * dx, y1 + t * dy) : null;
    }
}
