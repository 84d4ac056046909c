/*
 * Computes where a labeling subject's label goes; implementations choose the placement.
 */
package beldetia.marvin.paint.internal.atom.label;

import java.awt.geom.Point2D;

public interface LabelPositionCalculator {
    Point2D getPosition(LabelingSubject labelingSubject);
}
