/*
 * Contract for a line drawn as a filled outline: getShape gives the outline of the line's stroke
 * on the screen for the given transform.
 */
package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.CTransform3D;

import java.awt.Shape;

/**
 * The screen outline of a line's stroke, to be filled.
 */
public interface LineRepresentation {

    Shape getShape(CTransform3D t);
}
