/*
 * Turns an arrow polyline into one filled screen outline. createFor rejects anything that is not
 * an arrow polyline with at least two points. getShape moves the points to the screen, pulls each
 * flagged end back by half a head length, and strokes the body. It then adds a triangular head at
 * each flagged end. Every length is an Angstrom constant times the transform's scale.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the screen outline of reaction arrows, electron-flow arrows and arrow polylines: the body
 * as a stroked line (a curve through the middle point for three points) and a filled head at
 * each point that has head flags.
 */
public class ArrowRepresentationFactory {

    /** Head length and half width, and body width, in Angstrom. */
    private static final double HEAD_LENGTH = 0.4;
    /**
     * With a scale of 50, the head is 20 pixels long and 15 pixels wide at its base, and the body
     * is about 3.3 pixels wide.
     */
    private static final double HEAD_WIDTH = 0.15;
    private static final double BODY_WIDTH = 0.066666;

    private ArrowRepresentationFactory() {
    }

    /**
     * Creates the representation of an arrow.
     *
     * @return the representation, or null for an object that is no arrow
     */
    public static ArrowRepresentation createFor(MObject o, MolPainterTransformations t) {
        // A non-arrow object, or an arrow with fewer than two points, gives null, so callers must
        // check for null.
        if (!(o instanceof MPolyline pl) || !pl.isArrow() || pl.getPointCount() < 2) {
            return null;
        }
        return new ArrowRepresentation() {
            @Override
            public Color getColor() {
                return pl.getLineColor();
            }

            @Override
            public Shape getShape(CTransform3D m) {
                // tips keeps the true screen end points for the heads, while p is a copy whose
                // ends may be pulled back for the body.
                List<Point2D> tips = points(pl, m);
                List<Point2D> p = new ArrayList<>(tips);
                double s = m.getScale();
                int last = p.size() - 1;
                // the body ends halfway into each head, where the head is wider than the body
                for (int i : new int[] {0, last}) {
                    if (pl.getArrowFlags(i) != 0) {
                        // Example: tip (100,0), neighbour (0,0), scale 50. The end moves 10
                        // pixels, to (90,0), which is halfway into the head whose base is at x=80.
                        p.set(i, towards(tips.get(i), tips.get(i == 0 ? 1 : last - 1), HEAD_LENGTH * s / 2));
                    }
                }
                Path2D body = new Path2D.Double();
                body.moveTo(p.get(0).getX(), p.get(0).getY());
                // With three points, the middle one is the control point of a quadratic curve. The
                // curve's end tangents point at it, so heads aimed from the neighbouring point
                // line up with the curve.
                if (p.size() == 3) {
                    body.quadTo(p.get(1).getX(), p.get(1).getY(), p.get(2).getX(), p.get(2).getY());
                } else {
                    for (int i = 1; i < p.size(); i++) {
                        body.lineTo(p.get(i).getX(), p.get(i).getY());
                    }
                }
                // BasicStroke(float) uses square caps and miter joins. Each body end therefore
                // reaches half the body width past its point, which is still inside the head.
                Area a = new Area(new BasicStroke((float) (BODY_WIDTH * s)).createStrokedShape(body));
                for (int i = 0; i < p.size(); i++) {
                    // Only the first and last points get heads; flags on middle points are
                    // ignored.
                    if (pl.getArrowFlags(i) != 0 && (i == 0 || i == last)) {
                        Point2D tip = tips.get(i);
                        Point2D from = tips.get(i == 0 ? 1 : last - 1);
                        a.add(new Area(head(tip, from, s)));
                    }
                }
                return a;
            }

            @Override
            public Shape getOptionalShape(CTransform3D m) {
                // Always an empty Area, so filling it paints nothing.
                return new Area();
            }

            @Override
            public Paint getOptionalShapeColor() {
                return null;
            }

            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public List<Point2D> getControlPoints() {
                // Uses the transform captured at creation, not the one passed to getShape.
                return points(pl, t.getTransformMatrix());
            }
        };
    }

    /**
     * Each model point goes through m; transform writes the screen position into p in place.
     */
    private static List<Point2D> points(MPolyline pl, CTransform3D m) {
        List<Point2D> l = new ArrayList<>();
        for (int i = 0; i < pl.getPointCount(); i++) {
            DPoint3 p = pl.getPoint(i);
            m.transform(p);
            l.add(new Point2D.Double(p.x, p.y));
        }
        return l;
    }

    /**
     * Returns the point at the distance from the tip towards the other point.
     */
    private static Point2D towards(Point2D tip, Point2D from, double d) {
        // When the two points coincide, atan2(0,0) is 0, so the point moves along +x.
        double a = Math.atan2(from.getY() - tip.getY(), from.getX() - tip.getX());
        return new Point2D.Double(tip.getX() + d * Math.cos(a), tip.getY() + d * Math.sin(a));
    }

    private static Shape head(Point2D tip, Point2D from, double s) {
        // Example: tip (100,0), from (0,0), scale 50 gives a=0 and a base centre at (80,0). With
        // w=(0,-7.5) the corners are (80,-7.5) and (80,7.5).
        double a = Math.atan2(tip.getY() - from.getY(), tip.getX() - from.getX());
        double bx = tip.getX() - HEAD_LENGTH * s * Math.cos(a);
        double by = tip.getY() - HEAD_LENGTH * s * Math.sin(a);
        // (sin a, -cos a) is the unit vector at a right angle to the arrow, scaled to the half
        // width.
        double wx = HEAD_WIDTH * s * Math.sin(a);
        double wy = -HEAD_WIDTH * s * Math.cos(a);
        Path2D h = new Path2D.Double();
        h.moveTo(tip.getX(), tip.getY());
        h.lineTo(bx + wx, by + wy);
        h.lineTo(bx - wx, by - wy);
        h.closePath();
        return h;
    }
}
