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
     * @return the colour, null for the foreground
     */
    Color getColor();

    /**
     * @return the filled outline of the body and heads
     */
    Shape getShape(CTransform3D t);

    /**
     * @return a second filled part, never null (empty when none)
     */
    Shape getOptionalShape(CTransform3D t);

    /**
     * @return the paint of the second part, or null
     */
    Paint getOptionalShapeColor();

    /**
     * @return the label, "" when none
     */
    String getLabel();

    /**
     * @return the screen points of the arrow
     */
    List<Point2D> getControlPoints();
}
