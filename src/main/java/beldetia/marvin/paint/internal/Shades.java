package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Colours graded from a colour to the background, for shaded balls and sticks.
 */
public class Shades {

    private final Color[] colors;

    public Shades(Color color, Color bg, int n) {
        colors = new Color[n];
        for (int i = 0; i < n; i++) {
            double d = n > 1 ? (double) i / (n - 1) : 0;
            colors[i] = new Color((int) (color.getRed() + (bg.getRed() - color.getRed()) * d + .5),
                    (int) (color.getGreen() + (bg.getGreen() - color.getGreen()) * d + .5),
                    (int) (color.getBlue() + (bg.getBlue() - color.getBlue()) * d + .5));
        }
    }

    /**
     * @return shade i: 0 is the colour itself, the last one the background
     */
    public Color getColor(int i) {
        return colors[i];
    }
}
