/*
 * Builds an ARGB image of the given size filled with one colour.
 */
package beldetia.marvin.paint.internal.util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class CreateImage {

    public static Image createEmptyBackground(Dimension dim, int rgbColor) {
        return createBackground(dim.width, dim.height, rgbColor);
    }

    private static Image createBackground(int w, int h, int rgba) {
        // One row buffer is filled once and written to every row; the colour is read as ARGB, so
        // its top byte sets the alpha.
        int[] pixels = new int[w];
        Arrays.fill(pixels, rgba);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, pixels, 0, w);
        }
        return img;
    }
}
