/*
 * Maps model points to screen points through the painter's transformations; calcGP overwrites the
 * coordinates of the point it is given, so pass a copy to keep the model point.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;

/**
 * Turns model points into screen points.
 */
public class GraphicalPointCalculator {

    private final MolPainterTransformations transformations;

    public GraphicalPointCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.transformations = transformations;
    }

    /**
     * Transforms the point in place.
     */
    public void calcGP(DPoint3 p) {
        transformations.transform(p);
    }
}
