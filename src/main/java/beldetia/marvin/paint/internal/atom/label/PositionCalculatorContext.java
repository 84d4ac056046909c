/*
 * Supplies the view transform and scale that position calculators read for bond weights.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.CTransform3D;

public interface PositionCalculatorContext {

    CTransform3D getViewTransform();

    double getScale();
}
