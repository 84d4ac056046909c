/*
 * Computes where an S-group attachment point is drawn next to an atom, starting from the
 * transformed atom location and the bond-weight direction kept by the superclass. getPosition
 * shifts the point by that direction. When the atom has a visible label, it also moves the point
 * vertically to half a text cell above the label's top or below its bottom, choosing which from
 * the direction's quadrant. The same quadrant test answers isRightDirection and isLeftDirection.
 * The bond weights, and for getPosition also the atom, must be set before these calls, or
 * requireNonNull throws.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.Quadrants;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentPointContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

public class AttachmentPointPositionCalculator extends PositionCalculator {

    /**
     * Text whose font bounds give the height of one text cell, used to space the point away from
     * the label.
     */
    private static final String DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH = "1";
    /**
     * Bounds up to this size count as no visible label; only an area both wider and taller than it
     * triggers the vertical shift.
     */
    private static final int ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL = 2;

    private final SGroupAttachmentPointContext context;

    public AttachmentPointPositionCalculator(SGroupAttachmentPointContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public double getAngle() {
        // The attachment point is placed without rotation, whatever the bond direction.
        return 0;
    }

    @Override
    public Point2D getPosition() {
        LabelingSubject atom = getAtom();
        double[] bondWeights = getBondWeights();
        Objects.requireNonNull(
                atom, "atom must be not null! You have to call setAtomAndCalculateBondWeights first!");
        Objects.requireNonNull(
                bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");

        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        DPoint3 atomPoint = getAtomPoint(atom);

        // The raw direction is the base offset. Without a label the result is just the atom point
        // shifted by it, with y subtracted, so a positive direction y gives a smaller final y.
        double offsetX = directionX;
        double offsetY = directionY;

        Area atomArea = context.getAtomArea();
        Rectangle atomAreaBounds = atomArea.getBounds();
        double atomAreaHeight = atomAreaBounds.getHeight();

        if (hasLabel(atomAreaBounds)) {
            Quadrants quadrant = getQuadrant(directionX, directionY);
            Rectangle cellBounds = getCellBounds();

            // Here we suppose that the left/bottom of the atomLabel is at the center of the bond
            double attachmentPointY = atomPoint.y - directionY;
            // Here this y expresses how much beyond the bond the bottom of the atomLabel is - related to the top of the label
            Point atomAreaTopLeftCorner = atomAreaBounds.getLocation();

            double cellHeight = cellBounds.getHeight();
            // if we move beyond by cellHeight/2 y is still will be bigger than the height of the atomLabel
            double halfOfaCellHeight = cellBounds.getHeight() / 2;

            // The next three lines reduce to the distance from attachmentPointY down to the
            // label's bottom plus half a cell. Example: top 10, height 20, atom y 25, direction y
            // 5 and cell height 10 give attachmentPointY 20, then offset 10, then 10, then 15.
            double offset = attachmentPointY - atomAreaTopLeftCorner.getY();
            double offsetOffset = atomAreaHeight - offset;
            offset = offsetOffset + halfOfaCellHeight;

            if (Quadrants.I.equals(quadrant)) {
                offsetY += (atomAreaHeight - offset + cellHeight);
            } else if (Quadrants.II.equals(quadrant)) {
                offsetY += (atomAreaHeight - offset + cellHeight);
            } else if (Quadrants.III.equals(quadrant)) {
                offsetY -= offset;
            } else if (Quadrants.IV.equals(quadrant)) {
                offsetY -= offset;
            }
        }

        double x = atomPoint.x + offsetX;
        double y = atomPoint.y - offsetY;

        return new Point2D.Double(x, y);
    }

    @Override
    public Area getPositionedArea() {
       // Every call throws UnsupportedOperationException, so positions come only from getPosition.
       throw new UnsupportedOperationException("unused method");
    }

    /**
     * Both dimensions must exceed the threshold; an area 30 wide but only 2 high still counts as
     * unlabeled.
     */
    private boolean hasLabel(Rectangle atomAreaBounds) {
        double atomAreaHeight = atomAreaBounds.getHeight();
        double atomAreaWidth = atomAreaBounds.getWidth();

        boolean biggerThanTheDefault = atomAreaHeight > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;
        boolean widerThanTheDefault = atomAreaWidth > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;
        return biggerThanTheDefault && widerThanTheDefault;
    }

    /**
     * Applies the view transform to a new DPoint3 built from the atom location and returns that
     * point.
     */
    private DPoint3 getAtomPoint(LabelingSubject atom) {
        DPoint3 location = new DPoint3(atom.getLocation());
        context.getTransform().transform(location);
        return location;
    }

    /**
     * Rectangle2D.getBounds rounds the measured text bounds outward to whole units, so the cell
     * height is an integer.
     */
    private Rectangle getCellBounds() {
        FontSettings fontSettings = context.getFontSettings();
        Rectangle2D textBounds =
                fontSettings.getBounds(DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH, FontType.Normal);
        return textBounds.getBounds();
    }

    public boolean isRightDirection() {
        double[] bondWeights = getBondWeights();
        Objects.requireNonNull(
                bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.I) || quadrant.equals(Quadrants.IV);
    }

    public boolean isLeftDirection() {
        double[] bondWeights = getBondWeights();
        Objects.requireNonNull(
                bondWeights, "bondWeights must be not null!  You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.II) || quadrant.equals(Quadrants.III);
    }

    private Quadrants getQuadrant(double directionX, double directionY) {
        boolean XandYAreNegative = directionX < 0 && directionY < 0;
        boolean XandYArePositive = directionX >= 0 && directionY >= 0;
        boolean YPositiveXNegative = directionX < 0 && directionY >= 0;
        boolean YNegativeXPositive = directionX >= 0 && directionY < 0;
        if (XandYAreNegative) {
            return Quadrants.III;
        } else if (XandYArePositive) {
            return Quadrants.I;
        } else if (YPositiveXNegative) {
            return Quadrants.II;
        } else if (YNegativeXPositive) {
            return Quadrants.IV;
        }
        throw new IllegalArgumentException(String.format("There is no available Quadrant for %s;%s", directionX, directionY));
    }
}
