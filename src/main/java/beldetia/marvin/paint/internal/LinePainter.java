/*
 * Draws a wavy line as a chain of Bézier half-waves, built along the x axis and then rotated and
 * moved onto the segment between two points.
 */
package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * Draws wavy lines, such as the mark of an R-group attachment point.
 */
class LinePainter {

    private final double thickness;

    /**
     * Creates a painter of lines of the given width.
     *
     * @param thickness the stroke width in pixels
     */
    LinePainter(double thickness) {
        this.thickness = thickness;
    }

    /**
     * Draws a wavy line of half circles from one point to the other in the current colour.
     */
    void paintWavyLine(Graphics2D g, Point from, Point to) {
        double len = from.distance(to);
        // There are at least two half-waves, each about max(4 × thickness, 3) px long: 30 px at
        // thickness 1 gives round(7.5) = 8 waves of 3.75 px.
        int n = Math.max(2, (int) Math.round(len / Math.max(4 * thickness, 3)));
        double step = len / n;
        Path2D p = new Path2D.Double();
        p.moveTo(0, 0);
        for (int i = 0; i < n; i++) {
            // Waves alternate sides, and control points at 0.66 × step from the axis give the
            // bulge.
            double side = i % 2 == 0 ? -step : step;
            p.curveTo(i * step, side * 0.66, (i + 1) * step, side * 0.66, (i + 1) * step, 0);
        }
        // Rotating by the direction vector turns the x axis onto from→to, then the translation
        // moves the start to from; the order matters, since translating first would rotate the
        // offset too.
        p.transform(AffineTransform.getRotateInstance(to.x - from.x, to.y - from.y));
        p.transform(AffineTransform.getTranslateInstance(from.x, from.y));
        // Drawing on a copy leaves the caller's stroke unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke((float) thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(p);
        g2.dispose();
    }
}
