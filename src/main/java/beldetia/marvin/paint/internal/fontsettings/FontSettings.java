/*
 * Set of label fonts: a base font, its derived variants, text metrics and bounds per FontType, and
 * a render context, such as the implementations FontSettingsFactory builds.
 */
package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public interface FontSettings {

    Font getFont();

    Font getSmallFont();

    Font getItalicFont();

    Font getBoldFont();

    Font getBigBoldFont();

    Rectangle2D getBounds(String text, FontType fontType);

    float getAscent(String text, FontType fontType);

    float getDescent(String text, FontType fontType);

    float getHeight(String text, FontType fontType);

    /**
     * Returns new settings on the given base font instead of changing this one.
     */
    FontSettings deriveWithNewBaseFont(Font newBaseFont, Graphics2D graphics);

    FontRenderContext getFontRenderingContext();

    boolean isSimilar(FontSettings fontSettings);

}
