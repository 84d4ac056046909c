/*
 * Variant of the graphical font settings whose small and big bold fonts use size multipliers given
 * by the caller, e.g. a 12 pt base with 0.5 and 2 gives 6 pt and 24 pt bold. The parent's bounds
 * and metric methods reach fonts through these overridden getters, so they follow the custom
 * sizes. deriveWithFonts carries both multipliers into settings derived from this one.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

public class CustomScaledFontSettings extends GraphicalFontSettings {

    private final float smallFontMultiplier;
    private final float bigFontMultiplier;

    private Font smallFont;
    private Font bigBoldFont;

    public CustomScaledFontSettings(Font font, Graphics2D graphics, float smallFontMultiplier, float bigFontMultiplier) {
        super(font, graphics);
        this.smallFontMultiplier = smallFontMultiplier;
        this.bigFontMultiplier = bigFontMultiplier;
    }

    @Override
    public Font getSmallFont() {
        if (smallFont == null) {
            smallFont = getFont().deriveFont(getFont().getSize2D() * smallFontMultiplier);
        }
        return smallFont;
    }

    @Override
    public Font getBigBoldFont() {
        if (bigBoldFont == null) {
            bigBoldFont = getFont().deriveFont(Font.BOLD, getFont().getSize2D() * bigFontMultiplier);
        }
        return bigBoldFont;
    }

    @Override
    protected GraphicalFontSettings deriveWithFonts(Font font, Graphics2D graphics) {
        return new CustomScaledFontSettings(font, graphics, smallFontMultiplier, bigFontMultiplier);
    }
}
