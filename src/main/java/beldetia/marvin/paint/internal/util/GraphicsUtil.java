/*
 * Switches a graphics' antialiasing for both shapes and text with one call.
 */
package beldetia.marvin.paint.internal.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * Turns antialiasing of shapes and text on or off.
     */
    public static void setAntialias(Graphics2D g, boolean on) {
        // Both hints are set together, so shape and text antialiasing never differ after this
        // call.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
}
