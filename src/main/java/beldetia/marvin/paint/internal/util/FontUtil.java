/*
 * Gets font metrics even when no graphics is at hand. It uses the given graphics when there is
 * one, and otherwise a throwaway graphics of a 1x1 image that is released afterwards.
 */
package beldetia.marvin.paint.internal.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class FontUtil {

    private FontUtil() {
    }

    /**
     * Returns the metrics of the font.
     *
     * @param g the graphics, or null for that of a small image
     */
    public static FontMetrics getFontMetrics(Font font, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(font);
        }
        // A 1x1 ARGB image is enough to create a graphics from which metrics can be read.
        Graphics2D ig = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            return ig.getFontMetrics(font);
        } finally {
            // finally disposes the image graphics on every path, after the metrics have been
            // obtained.
            ig.dispose();
        }
    }
}
