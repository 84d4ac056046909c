package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.CoordinateHolder;
import beldetia.marvin.paint.internal.atom.label.Quadrants;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Determines where the stereo label of an atom is to be drawn. The label is placed next to the atom label bounds,
 * in the direction of an angle without a conflicting ligand.
 */
public class StereoPainterAtomLabelPositionCalculator {
    /**
     * Relative to the scale; at scale 20 the minimum size is 8.
     */
    private static final double MIN_SIZE = 0.4;
    /**
     * The bounds always come from "(S)", so every stereo label box has the same size whatever text
     * is drawn.
     */
    private static final String DEFAULT_LABEL_FOR_MEASURING_BOUNDS = "(S)";

    private final StereoContext context;
    private final AngleProvider angleProvider;
    /**
     * Center of the stereo label from the last calculation.
     */
    public static Point2D aDebugPoint;
    /**
     * Center of the atom label bounds from the last calculation.
     */
    public static Point2D bDebugPoint;
    /**
     * Stereo label center shifted by the "a" side from the last calculation.
     */
    public static Point2D cDebugPoint;

    public StereoPainterAtomLabelPositionCalculator(final StereoContext context) {
        this.context = context;
        this.angleProvider = new StereoAngleProvider(context.getAtom());
    }

    private Area getSanitizedAtomLabelArea() {
        final Area atomLabelArea = context.getAtomLabelArea();

        // The absolute value keeps the size positive even for a negative scale.
        final double minSize = Math.abs(MIN_SIZE * context.getScale());
        Rectangle bounds = atomLabelArea.getBounds();
        final Rectangle2D atomLabelAreaBounds2D = atomLabelArea.getBounds2D();
        // Replaced only when both sides are below the minimum. At scale 20 a 5x5 area becomes an
        // 8x8 square, while a 5x12 area is kept. The square is centered on the integer bounds, so
        // its center can differ slightly from the 2D bounds center.
        if (atomLabelAreaBounds2D.getWidth() < minSize && atomLabelAreaBounds2D.getHeight() < minSize) {
            final double x = bounds.getCenterX() - minSize / 2;
            final double y = bounds.getCenterY() - minSize / 2;
            return new Area(new Rectangle2D.Double(x, y, minSize, minSize));
        }
        return atomLabelArea;
    }

    /**
     * Provides a rectangle to draw the stereo label.
     */
    public Rectangle2D getAlignedRectangle() {
        final Area sanitizedAtomLabelArea = getSanitizedAtomLabelArea();
        final Rectangle2D atomLabelAreaBounds2D = sanitizedAtomLabelArea.getBounds2D();
        final double angle = angleProvider.getAngle();

        // This rectangle is later overwritten and returned, so it is read by calculate and for its
        // size before setRect.
        final Rectangle2D fontBounds = context.getFontBounds(DEFAULT_LABEL_FOR_MEASURING_BOUNDS);
        final CoordinateHolder labelCenter = calculate(angle, atomLabelAreaBounds2D, fontBounds);

        // Absolute values keep the returned width and height non-negative.
        final double fontWidth = Math.abs(fontBounds.getWidth());
        final double fontHeight = Math.abs(fontBounds.getHeight());

        double alignedX = labelCenter.x - fontWidth / 2;
        double alignedY = labelCenter.y - fontHeight / 2;

        // Centers the font-sized box on the computed label center.
        fontBounds.setRect(alignedX, alignedY, fontWidth, fontHeight);
        return fontBounds;
    }

    /**
     * Returns with the transformation what is needed for drawing.
     */
    public MolPainterTransformations getTransformations() {
        return context.getTransformations();
    }

    /**
     * The calculation of the stereo label center is conditional based on the quadrant, where the angle is pointed to.
     */
    private CoordinateHolder calculate(final double angle, final Rectangle2D atomLabelAreaBounds2D, final Rectangle2D fontBounds) {
        // Side A is fixed along the axis nearer the angle and the other coordinate follows from
        // the tangent; y grows downward. Example: angle 30, font width 12, atom label width 8, so
        // side A is 6 + 4 = 10, x is the center plus 10 and y is the center minus 10 * tan 30,
        // about 5.77.
        final Quadrants quadrant = Angles.getQuadrantByAngle(angle);
        final double angleAsDegree = Math.toDegrees(angle);
        final double sideA = getSideA(atomLabelAreaBounds2D, angleAsDegree, fontBounds);
        final double alphaTangent = Math.tan(angle);
        // At angle 0 the cotangent is infinite in double arithmetic, so sideA / alphaCoTangent
        // gives 0 and y stays on the center line.
        final double alphaCoTangent = 1.0 / alphaTangent;

        final double atomLabelCenterX = atomLabelAreaBounds2D.getCenterX();
        final double atomLabelCenterY = atomLabelAreaBounds2D.getCenterY();
        final double x;
        final double y;
        if (Quadrants.I.equals(quadrant)) {
            // Above 45 degrees the vertical offset is side A and x is derived.
            if (angleAsDegree > 45.0) {
                x = atomLabelCenterX + sideA / alphaTangent;
                y = atomLabelCenterY - sideA;
            } else {
                x = atomLabelCenterX + sideA;
                y = atomLabelCenterY - sideA / alphaCoTangent;
            }
        } else if (Quadrants.II.equals(quadrant)) {
            if (angleAsDegree < 135.0) {
                x = atomLabelCenterX + sideA / alphaTangent;
                y = atomLabelCenterY - sideA;
            } else {
                x = atomLabelCenterX - sideA;
                y = atomLabelCenterY + sideA / alphaCoTangent;
            }
        } else if (Quadrants.III.equals(quadrant)) {
            if (angleAsDegree > 225.0) {
                x = atomLabelCenterX - sideA / alphaTangent;
                y = atomLabelCenterY + sideA;
            } else {
                x = atomLabelCenterX - sideA;
                y = atomLabelCenterY + sideA / alphaCoTangent;
            }
        } else if (Quadrants.IV.equals(quadrant)) {
            if (angleAsDegree < 315.0) {
                x = atomLabelCenterX - sideA / alphaTangent;
                y = atomLabelCenterY + sideA;
            } else {
                x = atomLabelCenterX + sideA;
                y = atomLabelCenterY - sideA / alphaCoTangent;
            }
        } else {
            x = atomLabelCenterX;
            y = atomLabelCenterY;
        }
        // The debug points are static and overwritten on every calculation by any instance.
        assignDebugVariables(angleAsDegree, sideA, x, y, atomLabelCenterX, atomLabelCenterY);
        return new CoordinateHolder(x, y);
    }

    private void assignDebugVariables(final double angleAsDegree,
                                      final double sideA,
                                      final double x,
                                      final double y,
                                      final double atomLabelCenterX,
                                      final double atomLabelCenterY) {
        aDebugPoint = new Point2D.Double(x, y);
        bDebugPoint = new Point2D.Double(atomLabelCenterX, atomLabelCenterY);
        // Shifts along the same axis that side A was measured on.
        if (isWidthShouldBeTheASide(angleAsDegree)) {
            cDebugPoint = new Point2D.Double(x + sideA, y);
        } else {
            cDebugPoint = new Point2D.Double(x, y + sideA);
        }
    }

    /**
     * The purpose of this method is to find out what the trigonometry's "a" side will be. To avoid the overlap of the stereo label
     * with other atom labels this method finds out what is the sum of half width or half height of the <b>stereo label</b> and
     * half width or half height of the <b>atom label</b>.
     */
    private double getSideA(final Rectangle2D atomLabelAreaBounds2D, final double angleAsDegree, final Rectangle2D fontBounds) {
        // Width is used near the horizontal, height near the vertical, matching the axis fixed in
        // calculate.
        final boolean widthShouldBeTheASide = isWidthShouldBeTheASide(angleAsDegree);
        final double fontWidthOrHeight;
        final double atomLabelWidthOrHeight;
        if (widthShouldBeTheASide) {
            fontWidthOrHeight = fontBounds.getWidth();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getWidth();
        } else {
            fontWidthOrHeight = fontBounds.getHeight();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getHeight();
        }
        final double sideAfirstHalf = Math.abs(fontWidthOrHeight) / 2;
        final double sideASecondHalf = Math.abs(atomLabelWidthOrHeight) / 2;
        return sideAfirstHalf + sideASecondHalf;
    }

    private boolean isWidthShouldBeTheASide(final double angleAsDegree) {
        // Width applies within 45 degrees of horizontal: below 45, above 315, or strictly between
        // 135 and 225. Exactly 45, 135, 225 and 315 use height.
        final boolean between45And315Degree = angleAsDegree < 45 || angleAsDegree > 315;
        final boolean between135And225Degree = angleAsDegree > 135 && angleAsDegree < 225;
        return between45And315Degree || between135And225Degree;
    }
}
