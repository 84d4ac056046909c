/*
 * Wraps one CTransform3D built from the scale, a flip flag set to true and the translation.
 * transform changes the given DPoint3 itself and also returns its x and y as a new Point2D.
 * Callers that still need the model coordinates must copy the point first; invTransform likewise
 * maps a screen point back in place.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

/**
 * The model-to-screen transform of one paint: scale, y flip and translation.
 */
public class MolPainterTransformations {

    private final CTransform3D matrix;

    /**
     * Creates the transform of the given scale and translation.
     *
     * @param tx the screen x of model x 0
     * @param ty the screen y of model y 0
     */
    public MolPainterTransformations(double scale, double tx, double ty) {
        matrix = new CTransform3D(scale, true, tx, ty);
    }

    public CTransform3D getTransformMatrix() {
        return matrix;
    }

    public double getTransformScale() {
        return matrix.getScale();
    }

    /**
     * Transforms the point in place.
     * @return the screen point
     */
    public Point2D transform(DPoint3 p) {
        matrix.transform(p);
        return new Point2D.Double(p.x, p.y);
    }

    /**
     * Transforms a screen point back, in place.
     */
    public void invTransform(DPoint3 p) {
        matrix.invTransform(p);
    }
}
