package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * It is able to draw a string on a Graphics2D context.
 */
interface StringPainter {

    /**
     * Coordinates are forwarded unchanged to Graphics2D.drawString by TextPainter.
     */
    void drawString(Graphics2D g, String str, int x, int y);
}
