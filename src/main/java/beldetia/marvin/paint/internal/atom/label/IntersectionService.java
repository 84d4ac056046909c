/*
 * Finds where a ray from a rectangle's center, at a given angle, meets either the ellipse
 * inscribed in that rectangle or the rectangle itself. Both public methods build a segment that
 * starts at the center and reaches 1000 units out along x, ask GeometryUtils.intersection for
 * crossings, and return a copy of the first one. When nothing is crossed, they return the center
 * instead.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.geom.GeometryUtils;
import beldetia.struc.DPoint3;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class IntersectionService {

    public Point2D getIntersectionOfAreaAtAngleWithBoundingEllipse(Rectangle2D rectangle, double angle) {
        final Line2D.Double lineFromCenter = createLineOfAngle(rectangle, angle);
        final Shape boundingEllipse = getBoundingEllipse(rectangle);
        return getIntersectionPoint(lineFromCenter, boundingEllipse);
    }

    public Point2D getIntersectionOfAreaAtAngleWithBoundingBox(Rectangle2D rectangle, double angle) {
        final Line2D.Double lineFromCenter = createLineOfAngle(rectangle, angle);
        return getIntersectionPoint(lineFromCenter, rectangle);
    }

    /**
     * The order of points comes from GeometryUtils; the center fallback also covers a shape wider
     * than the 1000-unit reach, e.g. a half-width of 1500 along x.
     */
    private Point2D getIntersectionPoint(Line2D.Double line, Shape boundingEllipse) {
        final List<Point2D> intersections = GeometryUtils.intersection(boundingEllipse, line);
        if (intersections.isEmpty()) {
            return new Point2D.Double(line.x1, line.y1);
        }
        final Point2D one = intersections.get(0);
        return new Point2D.Double(one.getX(), one.getY());
    }

    /**
     * The ellipse has the same bounds as the rectangle, so it touches the midpoint of each side.
     */
    private Shape getBoundingEllipse(Rectangle2D rectangle) {
        final double x = rectangle.getX();
        final double y = rectangle.getY();
        final double width = rectangle.getWidth();
        final double height = rectangle.getHeight();
        return new Ellipse2D.Double(x, y, width, height);
    }

    /**
     * start is cloned so that adding the offset moves only the end point; the center stays the
     * line's first point.
     */
    private Line2D.Double createLineOfAngle(Rectangle2D rectangle, double angle) {
        final DPoint3 start = new DPoint3(rectangle.getCenterX(), rectangle.getCenterY(), 0);
        final DPoint3 end = start.clone();
        end.add(getRelativeScaledEndPoint(angle));
        return new Line2D.Double(start.toPoint2D(), end.toPoint2D());
    }

    private DPoint3 getRelativeScaledEndPoint(double angle) {
        final DPoint3 p = getRelativeEndPoint(angle);
        p.scale(1000);
        return p;
    }

    /**
     * Every branch yields a multiple of (cos a, −sin a) with |x| = 1, so y is negated for upward
     * angles: a = π/4 gives (1, −1) and a = 3π/4 gives (−1, −1). Near vertical angles tan grows
     * huge, so y dominates the direction.
     */
    private DPoint3 getRelativeEndPoint(double angle) {
        final Quadrants quadrantByAngle = Angles.getQuadrantByAngle(angle);
        double x, y;
        switch (quadrantByAngle) {
            case I: {
                y = -Math.tan(angle);
                x = 1;
                break;
            }
            case II: {
                y = -Math.tan(Math.PI - angle);
                x = -1;
                break;
            }
            case III: {
                y = Math.tan(Math.PI + angle);
                x = -1;
                break;
            }
            case IV:
                y = Math.tan(-angle);
                x = 1;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        y = corrigateY(y);
        return new DPoint3(x, y, 0);
    }

    /**
     * Snaps tiny tangents to exactly zero, e.g. tan(π) ≈ −1.2e−16 becomes 0, so horizontal angles
     * give a truly horizontal line.
     */
    private double corrigateY(double y) {
        final double epsilon = 1.0e-7;
        if (Math.abs(y) < epsilon) {
            y = 0.0;
        }
        return y;
    }
}
