package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Class holds all the required parameters and methods needed to produce one of
 * the 4 explicit charge signs: + - (+) (-).
 */
public class ChargeSignFactory {

    /**
     * The sign geometry below is built in unit space. scaleIt multiplies it by font size × 0.666,
     * so a 12 pt font scales the 1.1-unit box to about 8.8.
     */
    private static final double FONT_SCALE_MODIFIER = 0.666;

    private static final double SIGN_SIZE = 0.7;
    private static final double MARGIN = 0.2;
    private static final double CENTER = SIGN_SIZE * 0.5;

    // Dimensions of the encircling circle
    private static final Ellipse2D CIRCLE = new Ellipse2D.Double(0D, 0D, SIGN_SIZE + MARGIN, SIGN_SIZE + MARGIN);

    private static final Line2D VERTICAL_LINE = new Line2D.Double(CENTER, 0D, CENTER, SIGN_SIZE);
    private static final Line2D HORIZONTAL_LINE = new Line2D.Double(0D, CENTER, SIGN_SIZE, CENTER);

    /**
     * Empty area with margin.
     */
    private static final Area EMPTY_AREA_WITH_MARGIN = createEmptyAreaWithMargin(SIGN_SIZE, SIGN_SIZE, MARGIN);

    /**
     * Areas are mutable, so callers only ever receive clones. scaleIt and add would otherwise
     * alter these shared shapes.
     */
    private static final Area CIRCLE_CACHE = createCircle();
    private static final Area PLUS_CACHE = createChargeSignShape(true);
    private static final Area MINUS_CACHE = createChargeSignShape(false);

    /**
     * Empty area with margin.
     *
     * @param width  Width of the rectangle
     * @param height Height of the rectangle
     * @param margin Margin size around rectangle
     * @return outline area of the rectangle
     */
    private static Area createEmptyAreaWithMargin(double width, double height, double margin) {
        Rectangle2D r = new Rectangle2D.Double(0D, 0D, width + margin * 2, height + margin * 2);
        // The near-zero stroke leaves an almost invisible outline. Its only job is to fix the
        // bounds at 1.1×1.1 (0.7 + 2×0.2), which pads the sign.
        BasicStroke stroke = new BasicStroke(0.000001F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        return new Area(stroke.createStrokedShape(r));
    }

    /**
     * Create circle shape for the charge sign.
     *
     * @return area of the circle
     */
    private static Area createCircle() {
        BasicStroke stroke = new BasicStroke(0.05F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        Area a = new Area(stroke.createStrokedShape(CIRCLE));
        // The 0.9-wide circle moved by 0.1 spans 0.1 to 1.0 and is centred at 0.55. This matches
        // the sign centre (margin 0.2 + 0.35) inside the 1.1 box.
        AffineTransform t = AffineTransform.getTranslateInstance(0.1, 0.1);
        return new Area(t.createTransformedShape(a));
    }

    /**
     * Creates a plus or minus sign shape with margin.
     * <p>
     * If plus is false, it is creates a minus sign (no plus)
     *
     * @param plus true for + sign, false for - sign
     * @return area of the sign
     */
    private static Area createChargeSignShape(boolean plus) {
        Area sign = new Area();

        // Stroke for the lines.
        BasicStroke stroke = new BasicStroke(0.1F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

        // Horizontal line, plus vertical line for a plus sign
        sign.add(new Area(stroke.createStrokedShape(HORIZONTAL_LINE)));
        if (plus) {
            sign.add(new Area(stroke.createStrokedShape(VERTICAL_LINE)));
        }

        // Place the sign inside an empty area with margin.
        Area area = (Area) EMPTY_AREA_WITH_MARGIN.clone();
        // Shifting the sign by the margin centres it in the padded box.
        AffineTransform t = AffineTransform.getTranslateInstance(MARGIN, MARGIN);
        area.add(new Area(t.createTransformedShape(sign)));

        return area;
    }

    private final int charge;
    private final Font font;
    private final FontRenderContext context;
    private final boolean isCircled;

    /**
     * Creates a charge sign factory.
     */
    ChargeSignFactory(int charge, Font font, FontRenderContext frc, boolean circle) {
        this.charge = charge;
        this.font = font;
        this.context = frc;
        this.isCircled = circle;
    }

    Area createChargeShape() {
        Area chargeArea = new Area();
        if (charge == 0) {
            // No charge, no area...
            return chargeArea;
        }

        // Number and sign are assembled in this order. First the number is moved so its right edge
        // and top sit at 0. The sign, starting at 0, is then added to its right. Finally the union
        // is moved to the origin.
        Area number = createChargeNumberShape();
        // get the right sign shape from caches
        Area sign = getSignShape(charge > 0);

        if (isCircled) {
            sign.add(getCircle());
        }

        // scaleIt signAndCircle
        scaleIt(sign);

        // add number
        chargeArea.add(number);
        // transform to middle right
        transformToMiddleRight(chargeArea);

        // add sign and/or circle
        chargeArea.add(sign);

        // transform to start from 0,0 ...
        transformToUpperLeft(chargeArea);

        return chargeArea;

    }

    private Area createChargeNumberShape() {
        int chargeValue = Math.abs(charge);
        // A charge of ±1 shows only the sign. Math.abs(Integer.MIN_VALUE) stays negative, so that
        // charge also gets no number.
        if (chargeValue < 2) {
            // >1 needed for number, otherwise + or -
            return new Area();
        }

        GlyphVector v = font.createGlyphVector(context, Integer.toString(chargeValue));
        Shape number = v.getOutline();

        Rectangle2D b = number.getBounds2D();
        // Empty area with 0 margin as half width, full height
        Area a = createEmptyAreaWithMargin(b.getWidth() / 2D, b.getHeight(), 0);

        // The glyph outline is moved down by its height and right by half its width. The empty
        // half-width rectangle adds to the bounds used for placement.
        AffineTransform t = AffineTransform.getTranslateInstance(b.getWidth() / 2D, b.getHeight());
        a.add(new Area(t.createTransformedShape(number)));

        return a;
    }

    private Area getCircle() {
        return (Area) CIRCLE_CACHE.clone();
    }

    private Area getSignShape(boolean plus) {
        Area a = (plus) ? PLUS_CACHE : MINUS_CACHE;
        return (Area) a.clone();
    }

    private void transformToMiddleRight(Area chargeArea) {
        Rectangle2D b = chargeArea.getBounds2D();
        // After this the area's right edge is at x=0 and its top at y=0.
        chargeArea.transform(AffineTransform.getTranslateInstance(-b.getMaxX(), -b.getY()));
    }

    private void transformToUpperLeft(Area chargeArea) {
        Rectangle2D b = chargeArea.getBounds2D();
        chargeArea.transform(AffineTransform.getTranslateInstance(
            -b.getX(),
            -b.getY()
        ));
    }

    private void scaleIt(Area sign) {
        double scale = font.getSize2D() * FONT_SCALE_MODIFIER;
        sign.transform(AffineTransform.getScaleInstance(scale, scale));
    }

}
