package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.struc.CTransform3D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * The screen outline of an arrow, to be filled.
 */
public interface ArrowRepresentation {

    /**
     * Returns the colour of the arrow.
     *
     * @return the colour, null for the foreground
     */
    Color getColor();

    /**
     * Returns the outline of the arrow on the screen.
     *
     * @return the filled outline of the body and heads
     */
    Shape getShape(CTransform3D t);

    /**
     * Returns a second part of the arrow to fill.
     *
     * @return a second filled part, never null (empty when none)
     */
    Shape getOptionalShape(CTransform3D t);

    /**
     * Returns the paint of the second part.
     *
     * @return the paint of the second part, or null
     */
    Paint getOptionalShapeColor();

    /**
     * Returns the label of the arrow.
     *
     * @return the label, "" when none
     */
    String getLabel();

    /**
     * Returns the points that define the arrow.
     *
     * @return the screen points of the arrow
     */
    List<Point2D> getControlPoints();
}
