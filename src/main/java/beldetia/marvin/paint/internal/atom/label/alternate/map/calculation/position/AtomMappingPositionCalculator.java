/*
 * Tries the provider's angles in order and builds, for each one, a box the size of the map label
 * text that touches the bounding ellipse of the atom label area from outside. The first box that
 * the conflict checker accepts and that is not on a ring shape gives the position. If none passes,
 * the box at the provider's default angle is used without any checks.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.IntersectionService;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict.AtomMappingConflictChecker;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Places the atom-map label just outside the atom's label area, at the first angle of the
 * provider where it meets no ligand, registered label or label part and does not sit on a ring.
 */
public class AtomMappingPositionCalculator implements LabelPositionCalculator {

    private final AtomMappingPainterContext context;
    private final AtomMappingAngleProvider angleProvider;
    private final IntersectionService intersections = new IntersectionService();

    public AtomMappingPositionCalculator(AtomMappingPainterContext context, AtomMappingAngleProvider angleProvider) {
        this.context = context;
        this.angleProvider = angleProvider;
    }

    /**
     * Returns where the atom-map label goes.
     *
     * @return the centre of the label
     */
    @Override
    public Point2D getPosition(LabelingSubject subject) {
        // A new checker on each call, built from the same provider and context, so checks reflect
        // the context's state at call time.
        AtomMappingConflictChecker checker = new AtomMappingConflictChecker(angleProvider, context);
        for (Double angle : angleProvider.getAnglesForAtomMap()) {
            Rectangle2D box = boxAt(angle);
            if (checker.thereIsNoConflict(box, angle) && !checker.isOnRingShape(box)) {
                return new Point2D.Double(box.getCenterX(), box.getCenterY());
            }
        }
        // Reached when every angle conflicts or the angle list is empty; asRadian puts the default
        // angle in the same units as the list.
        Rectangle2D box = boxAt(angleProvider.getDefaultAngle().asRadian());
        return new Point2D.Double(box.getCenterX(), box.getCenterY());
    }

    /**
     * Returns the label box at an angle round the atom's label.
     *
     * @return the label box that touches the atom label area's bounding ellipse at the angle
     */
    private Rectangle2D boxAt(double angle) {
        // join is where the ray at the angle meets the bounding ellipse of the atom label's
        // bounds. back is where the opposite ray meets the ellipse of a label-sized box placed at
        // the origin. Shifting the box by join minus back puts its back point on join, so the box
        // sits outward along the angle.
        Rectangle2D text = context.getLabelTextBounds();
        Point2D join = intersections.getIntersectionOfAreaAtAngleWithBoundingEllipse(
                context.getSanitizedAtomLabelArea().getBounds2D(), angle);
        Rectangle2D box = new Rectangle2D.Double(0, 0, text.getWidth(), text.getHeight());
        // Flips the angle by pi while keeping it within -pi..pi: pi/2 becomes -pi/2, and -pi/4
        // becomes 3pi/4.
        Point2D back = intersections.getIntersectionOfAreaAtAngleWithBoundingEllipse(box,
                angle >= 0 ? angle - Math.PI : angle + Math.PI);
        return new Rectangle2D.Double(join.getX() - back.getX(), join.getY() - back.getY(), text.getWidth(),
                text.getHeight());
    }
}
