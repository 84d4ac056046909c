/*
 * Hands out copies of one base graphics, each prepared by a GraphicsContext, so settings made on a
 * copy never reach the base.
 */
package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Makes prepared copies of a graphics; the caller disposes them.
 */
public class GraphicsConfigurator {

    private final Graphics2D g;

    public GraphicsConfigurator(Graphics2D g) {
        this.g = g;
    }

    public Graphics2D createGraphics(GraphicsContext ctx) {
        Graphics2D copy = (Graphics2D) g.create();
        ctx.setup(copy);
        return copy;
    }
}
