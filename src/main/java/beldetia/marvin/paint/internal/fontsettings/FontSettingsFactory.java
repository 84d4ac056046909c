/*
 * Creates font settings after raising a too-small base font to a minimum size for the target
 * graphics, so derived fonts and metrics start from at least that size.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

public class FontSettingsFactory {

    public static FontSettings buildFromGraphicalFonts(Font font, Graphics2D graphics) {
        return new GraphicalFontSettings(scaleFontIfTooSmall(font, graphics), graphics);
    }

    public static FontSettings buildFromGraphicalFonts(Font font, Graphics2D graphics, float smallFontMultiplier, float bigFontMultiplier) {
        return new CustomScaledFontSettings(scaleFontIfTooSmall(font, graphics), graphics, smallFontMultiplier, bigFontMultiplier);
    }

    /**
     * A 2 pt font ends at 4 pt on the iText PDF graphics class and at 3 pt on any other graphics,
     * including null; fonts at or above the minimum come back unchanged.
     */
    private static Font scaleFontIfTooSmall(Font font, Graphics2D graphics) {
        // Minimum font sizes: 1 for PDF graphics, 4 for iText PDF graphics, 3 otherwise
        if (VectorGraphicsUtil.isPDFGraphics(graphics) && font.getSize2D() < 1f) {
            font = font.deriveFont(1f);
        }
        if (VectorGraphicsUtil.isITextPDFGraphics(graphics)) {
            if (font.getSize2D() < 4f) {
                font = font.deriveFont(4f);
            }
        } else if (font.getSize2D() < 3f) {
            font = font.deriveFont(3f);
        }
        return font;
    }
}
