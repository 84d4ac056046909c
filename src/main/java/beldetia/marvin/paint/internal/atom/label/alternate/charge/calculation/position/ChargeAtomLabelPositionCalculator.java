/*
 * Positions an atom's charge sign so that it meets the atom label's bounding shape at the charge
 * angle. That angle is the atom's explicit charge angle when one is set, or else the one
 * ChargeAngleProvider chooses once in the constructor. getPositionedArea recomputes the join point
 * on the label, translates the sign so its opposite-facing point lands there, and caches the
 * sign's centre and radius. getPosition and getRadius trigger this only while no centre is cached.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.IntersectionService;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The labels are put to the intersection of the ellipse (that bounds the atom label) and the radius
 * at some predefined angle. There is some tricky about the charge label, because there are
 * visually separated two areas: the charge label as it is and the charge sign itself.
 */
public class ChargeAtomLabelPositionCalculator extends PositionCalculator {

    private final ChargeContext context;
    private final IntersectionService intersectionService;
    private final LabelingSubject atom;
    private Point2D joinPosition;
    private Point2D chargePosition;
    private double radius;
    private final double angle;

    public ChargeAtomLabelPositionCalculator(ChargeContext context) {
        super(context);
        this.context = context;
        this.atom = context.getAtom();
        AngleProvider angleProvider = new ChargeAngleProvider(atom);
        intersectionService = new IntersectionService();

        // The provider's angle is stored, but joinPosition uses getAngle, which prefers the atom's
        // explicit charge angle.
        this.angle = angleProvider.getAngle();
        double angle = getAngle();
        joinPosition =
                intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(
                        context.getAtomLabelArea().getBounds2D(), angle);
    }

    @Override
    public Point2D getPosition() {
        if (chargePosition == null) {
            getPositionedArea();
        }
        return chargePosition;
    }

    @Override
    public Area getPositionedArea() {
        // An uncharged atom gets an empty area and chargePosition stays null, so getPosition then
        // returns null and getRadius returns 0 unless a radius was set earlier.
        if (!atom.hasCharge()) {
            return new Area();
        }

        // Recomputed because the atom's charge angle may have been set after construction.
        joinPosition =
                intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(
                        context.getAtomLabelArea().getBounds2D(), getAngle());
        AffineTransform transform = createChargeTransform();

        Area chargeArea = context.getChargeSignArea();
        Area area = chargeArea.createTransformedArea(transform);
        calculateChargePosition(area);
        calculateRadius(area);

        return area;
    }

    public double getRadius() {
        // Called only so that the radius gets computed when no position is cached yet.
        getPosition();
        return radius;
    }

    @Override
    public double getAngle() {
        return atom.isChargeAngleSet() ? atom.getChargeAngle() : angle;
    }

    public Point2D getJoinPosition() {
        return joinPosition;
    }

    private void calculateChargePosition(Area chargeArea) {
        chargePosition =
                new Point2D.Double(
                        chargeArea.getBounds2D().getCenterX(), chargeArea.getBounds2D().getCenterY());
    }

    private void calculateRadius(Area chargeArea) {
        Rectangle2D r = chargeArea.getBounds2D();
        // Half the shorter side; for example, 8 by 6 bounds give 3.
        radius = r.getWidth() < r.getHeight() ? r.getWidth() / 2 : r.getHeight() / 2;
    }

    private AffineTransform createChargeTransform() {
        double angle = getAngle();
        // Opposite direction, kept between -π and π: 30 degrees becomes -150, and -30 becomes 150.
        double reverse = angle >= 0 ? angle - Math.PI : angle + Math.PI;

        Point2D p =
                intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(
                        context.getChargeSignArea().getBounds2D(), reverse);

        // The two translations together move p onto joinPosition. With p at (-4, 2) and a join
        // point at (10, -6), the sign shifts by (14, -8).
        AffineTransform tr = AffineTransform.getTranslateInstance(-p.getX(), -p.getY());
        tr.translate(joinPosition.getX(), joinPosition.getY());

        return tr;
    }
}
