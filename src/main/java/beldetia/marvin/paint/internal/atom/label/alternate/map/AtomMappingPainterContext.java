/*
 * Supplies everything the atom map and index painters need for one label. This includes label
 * areas and text bounds, ring areas, the font and bold bond width, attach placement, the label
 * text and its direction, the map and index visibility checkers, the coordinate transformation,
 * and the register where label rectangles are recorded.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

public interface AtomMappingPainterContext {

    Area getSanitizedAtomLabelArea();

    Area getAtomLabelArea();

    /**
     * AtomMappingGraphicsContext repositions the returned rectangle in place with setRect, so an
     * implementation that returns a shared instance sees that change.
     */
    Rectangle2D getLabelTextBounds();

    List<Area> getRingSetAreas();

    Font getFont();

    double getScaledBoldBondWidth();

    DPoint3 getPlacementForAttach(LabelingSubject atom);

    String getLabel();

    LabelDirection getOrientation();

    AtomMappingStateChecker getAtomMappingStateChecker();

    AtomIndexStateChecker getAtomIndexStateChecker();

    MolPainterTransformations getTransformation();

    LabelRegister getLabelRegister();

}
