/*
 * Draws an order number inside a small filled, outlined circle. The radius comes from the
 * small-font bounds of the text. The circle is built around the origin and handed to the caller's
 * function to place. The text is then centred on the placed circle's bounds.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.function.Function;

/**
 * Draws an attachment order number in a small circle.
 */
public class BondOrderDecorator {

    private BondOrderDecorator() {
    }

    /**
     * Draws the number in a filled circle.
     *
     * @param place moves the circle (centred on the origin) to its place
     */
    public static void paintBondOrder(Graphics2D g, FontSettings fs, Color fill, Color border, Color text, int order,
            Function<Ellipse2D, Shape> place) {
        String s = String.valueOf(order);
        Rectangle2D b = fs.getBounds(s, FontType.Small);
        // Half the larger text dimension plus 1. Text 10 wide and 8 high gives r = 6.
        double r = Math.max(b.getWidth(), b.getHeight()) / 2 + 1;
        Shape circle = place.apply(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r));
        // Drawing on a copy keeps the colour and font changes out of g, and dispose releases the
        // copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(fill);
        g2.fill(circle);
        g2.setColor(border);
        g2.draw(circle);
        g2.setColor(text);
        g2.setFont(fs.getSmallFont());
        Rectangle2D cb = circle.getBounds2D();
        // x centres the text by its width. Taking b's centre y off the circle's centre y puts the
        // text's middle on the circle's middle, since b's y is measured from the baseline.
        g2.drawString(s, (float) (cb.getCenterX() - b.getWidth() / 2), (float) (cb.getCenterY() - b.getCenterY()));
        g2.dispose();
    }
}
