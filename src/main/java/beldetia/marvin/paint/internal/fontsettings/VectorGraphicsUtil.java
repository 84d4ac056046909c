/*
 * Recognises PDF graphics by runtime class name, with null giving false: one method matches names
 * containing pdfgraphics2d in any case, the other one exact name.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics;

public class VectorGraphicsUtil {

    public static boolean isPDFGraphics(Graphics g) {
        return g != null && g.getClass().getName().toLowerCase().contains("pdfgraphics2d");
    }

    public static boolean isITextPDFGraphics(Graphics g) {
        return g != null && g.getClass().getName().equalsIgnoreCase("com.lowagie.text.pdf.pdfgraphics2d");
    }
}
