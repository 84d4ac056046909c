/*
 * Callback that sets up a graphics before a painting job draws into it.
 */
package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Prepares a graphics for one painting job.
 */
public interface GraphicsContext {

    void setup(Graphics2D g);
}
