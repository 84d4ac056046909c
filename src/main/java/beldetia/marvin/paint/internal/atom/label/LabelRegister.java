/*
 * Keeps, for each labeling subject, the label rectangles already reserved, in two maps: integer
 * screen rectangles and, when transformations are given, copies converted to atom coordinates.
 * registerRectangle fills both maps, and hasConflictWithAnyRegisteredRectangles tests a candidate
 * against every subject's screen rectangles, so callers can check before reserving.
 * unregisterAllShapes empties both. Map keys follow LabelingSubject equality, so two subjects with
 * the same element at the same location share one list.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class LabelRegister {
    private final Map<LabelingSubject, Collection<Rectangle>> reservedLabelsShapes = new HashMap<LabelingSubject, Collection<Rectangle>>();
    /**
     * Lacks entries for subjects registered only with null transformations, so getTransformed
     * returns null for them.
     */
    private final Map<LabelingSubject, Collection<Rectangle2D>> reservedLabelsShapesTransformed = new HashMap<LabelingSubject, Collection<Rectangle2D>>();

    public void unregisterAllShapes() {
        reservedLabelsShapes.clear();
        reservedLabelsShapesTransformed.clear();
    }

    /**
     * Returns null for a subject that has nothing registered.
     */
    Collection<Rectangle> get(LabelingSubject labelingSubject) {
        return reservedLabelsShapes.get(labelingSubject);
    }

    public Collection<Rectangle2D> getTransformed(LabelingSubject labelingSubject) {
        return reservedLabelsShapesTransformed.get(labelingSubject);
    }

    /**
     * The subject's own rectangles are checked too; Rectangle2D.intersects needs overlap of
     * positive area, so rectangles that only share an edge do not conflict.
     */
    public boolean hasConflictWithAnyRegisteredRectangles(Rectangle subjectRectangle) {
        final Rectangle2D subjectRect2D = subjectRectangle.getBounds2D();
        return reservedLabelsShapes.values().stream().anyMatch(r -> hasConflict(subjectRect2D, r));
    }

    private static boolean hasConflict(Rectangle2D subjectRectangle, Collection<Rectangle> rectangles) {
        return rectangles.stream().anyMatch(r -> r.getBounds2D().intersects(subjectRectangle));
    }

    public Rectangle registerRectangle(LabelingSubject atom, Rectangle2D subjectRectangle2D, MolPainterTransformations transformations) {
        // getBounds rounds outward, e.g. (0.5, 0.5, 1, 1) becomes (0, 0, 2, 2); only the screen
        // map stores this rounded box, while the transformed map uses the unrounded input.
        final Rectangle subjectRectangle = subjectRectangle2D.getBounds();
        registerRectangle(atom, subjectRectangle);
        registerRectangleTransformed(atom, subjectRectangle2D, transformations);
        return subjectRectangle;
    }

    private void registerRectangle(LabelingSubject atom, Rectangle subjectRectangle) {
        final Collection<Rectangle> reservedAnglesForAtom = reservedLabelsShapes.get(atom);
        if (reservedAnglesForAtom == null) {
            // An unbounded deque keeps rectangles in insertion order, and duplicates are kept as
            // separate entries.
            final Collection<Rectangle> shapes = new LinkedBlockingDeque<Rectangle>();
            shapes.add(subjectRectangle);
            reservedLabelsShapes.put(atom, shapes);
        } else {
            reservedAnglesForAtom.add(subjectRectangle);
        }
    }

    private void registerRectangleTransformed(LabelingSubject atom, Rectangle2D subjectRectangle, MolPainterTransformations transformations) {
        if (transformations == null) {
            return;
        }
        final Rectangle2D transformedRectangle = transformRectangleToAtomicCoords(subjectRectangle, transformations);
        final Collection<Rectangle2D> reservedAnglesForAtom = reservedLabelsShapesTransformed.get(atom);
        if (reservedAnglesForAtom == null) {
            final Collection<Rectangle2D> shapes = new LinkedBlockingDeque<Rectangle2D>();
            shapes.add(transformedRectangle);
            reservedLabelsShapesTransformed.put(atom, shapes);
        } else {
            reservedAnglesForAtom.add(transformedRectangle);
        }
    }

    /**
     * Only the top-left corner goes through the inverse transform; width and height are just
     * divided by the transform scale, e.g. width 40 at scale 20 becomes 2.
     */
    private static Rectangle2D transformRectangleToAtomicCoords(Rectangle2D rectangle, MolPainterTransformations transformations) {
        final DPoint3 dPoint3 = new DPoint3(rectangle.getX(), rectangle.getY(), 0);
        transformations.invTransform(dPoint3);
        final double transformScale = transformations.getTransformScale();
        final double width = rectangle.getWidth() / transformScale;
        final double height = rectangle.getHeight() / transformScale;
        return new Rectangle2D.Double(dPoint3.x, dPoint3.y, width, height);
    }

}
