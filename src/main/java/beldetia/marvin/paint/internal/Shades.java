/*
 * The constructor takes a colour, a background and a count but stores nothing.
 */
package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Colours graded from a colour to the background, for shaded balls and sticks; no painting reads
 * them, so none are kept.
 */
public class Shades {

    public Shades(Color color, Color bg, int n) {
    }
}
