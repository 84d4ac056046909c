/*
 * Builds a representation that strokes a polyline into a filled outline. It works out the outline
 * again for whatever transform it is given, so one representation can serve several views.
 */
package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.geom.Path2D;

public class LineRepresentationFactory {

    /** Line width in Angstrom. */
    private static final double WIDTH = 0.066666;

    private LineRepresentationFactory() {
    }

    /**
     * Creates the screen representation of a polyline.
     *
     * @return a representation that outlines the polyline stroked with round caps and joins
     */
    public static LineRepresentation createRepresentation(MPolyline pl) {
        // The lambda keeps pl, not its points, so later changes to the polyline show up in the
        // next outline.
        return t -> {
            Path2D path = new Path2D.Double();
            for (int i = 0; i < pl.getPointCount(); i++) {
                DPoint3 p = pl.getPoint(i);
                // transform writes the screen coordinates into p in place. The first point starts
                // the path and the rest extend it.
                t.transform(p);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            // The width follows the scale: scale 30 gives a width of about 2 pixels. Round caps
            // and joins make the ends and corners smooth.
            return new BasicStroke((float) (WIDTH * t.getScale()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    .createStrokedShape(path);
        };
    }
}
