/*
 * Wraps one base font and the graphics it is drawn on, derives small, italic, bold and big bold
 * variants on first use, and measures text in any of them. Metric methods map a FontType to a font
 * and measure its line metrics with a render context taken once from the base font. When a
 * measured value is 0, they fall back to integer FontMetrics values cached per type. State is
 * never reset; a different base font means a new instance from deriveWithNewBaseFont.
 */
package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.util.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;

class GraphicalFontSettings implements FontSettings {

    private static final double DOUBLE_PRECISION = 1e-6;

    private final Font baseFont;
    private final Graphics2D graphics2d;
    /**
     * At most one entry per FontType; updateCache fills all three maps together and nothing clears
     * them.
     */
    private final EnumMap<FontType, Integer> ascentCache = new EnumMap<FontType, Integer>(FontType.class);
    private final EnumMap<FontType, Integer> descentCache = new EnumMap<FontType, Integer>(FontType.class);
    private final EnumMap<FontType, Integer> heightCache = new EnumMap<FontType, Integer>(FontType.class);

    // Lazily derived from the base font
    private Font smallFont;
    private Font italicFont;
    private Font boldFont;
    private Font bigBoldFont;
    private FontRenderContext fontRenderingContext;

    GraphicalFontSettings(Font font, Graphics2D graphics) {
        this.baseFont = font;
        this.graphics2d = graphics;
    }

    public Font getFont() {
        return this.baseFont;
    }

    public Font getSmallFont() {
        if (smallFont == null) {
            // 10/13 of the base size: a 13 pt base gives a 10 pt small font.
            smallFont = baseFont.deriveFont(baseFont.getSize2D() * 10f/13f);
        }
        return smallFont;
    }

    public Font getItalicFont() {
        if (italicFont == null) {
            italicFont = baseFont.deriveFont(Font.ITALIC);
        }
        return italicFont;
    }

    public Font getBoldFont() {
        if (boldFont == null) {
            boldFont = baseFont.deriveFont(Font.BOLD);
        }
        return boldFont;
    }

    public Font getBigBoldFont() {
        if (bigBoldFont == null) {
            // Bold at 1.5 times the base size, so 12 pt becomes 18 pt.
            bigBoldFont = baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f);
        }
        return bigBoldFont;
    }

    public Rectangle2D getBounds(String text, FontType fontType) {
        return getFont(fontType).getStringBounds(text, getFontRenderingContext());
    }

    private Font getFont(FontType fontType) {
        Font font;
        switch (fontType) {
            case Normal:
                font = getFont();
                break;
            case Bold:
                font = getBoldFont();
                break;
            case BigBold:
                font = getBigBoldFont();
                break;
            case Small:
                font = getSmallFont();
                break;
            case Italic:
                font = getItalicFont();
                break;
            default:
                // Reached for any FontType constant not listed above; a null type instead throws a
                // NullPointerException at the switch.
                throw new RuntimeException("Not handled font type");
        }
        return font;
    }

    /**
     * Hook that lets deriveWithNewBaseFont return the subclass's own type; subclasses override it
     * to pass their extra settings along.
     */
    protected GraphicalFontSettings deriveWithFonts(Font font, Graphics2D graphics) {
        return new GraphicalFontSettings(font, graphics);
    }

    @Override
    public FontSettings deriveWithNewBaseFont(Font newBaseFont, Graphics2D graphics) {
        return deriveWithFonts(newBaseFont, graphics);
    }

    public float getAscent(String text, FontType fontType) {
        // Null text is measured on a fixed sample: "f" here, "q" for descent and "fq" for height.
        final String measureText = text == null ? "f" : text;
        final float ascent = getFont(fontType).getLineMetrics(measureText, getFontRenderingContext()).getAscent();
        // A zero ascent is replaced by the FontMetrics ascent for the same font type; nonzero
        // values are returned as measured.
        return ascent == 0 ? getCachedValue(fontType, ascentCache): ascent;
    }

    public float getDescent(String text, FontType fontType) {
        final String measureText = text == null ? "q" : text;
        final float descent = getFont(fontType).getLineMetrics(measureText, getFontRenderingContext()).getDescent();
        return descent == 0 ? getCachedValue(fontType, descentCache) : descent;
    }

    public float getHeight(String text, FontType fontType) {
        final String measureText = text == null ? "fq" : text;
        final float height = getFont(fontType).getLineMetrics(measureText, getFontRenderingContext()).getHeight();
        return height == 0 ? getCachedValue(fontType, heightCache) : height;
    }

    /**
     * The first miss for a type fills all three caches at once, so a later zero descent or height
     * reuses that lookup; the int widens to float at the caller.
     */
    private int getCachedValue(FontType fontType, EnumMap<FontType, Integer> cache) {
        Integer ret = cache.get(fontType);
        if (ret == null) {
            updateCache(fontType);
            ret = cache.get(fontType);
        }
        return ret;
    }

    private void updateCache(FontType fontType) {
        FontMetrics fontMetrics = FontUtil.getFontMetrics(getFont(fontType), graphics2d);
        ascentCache.put(fontType, fontMetrics.getAscent());
        descentCache.put(fontType, fontMetrics.getDescent());
        heightCache.put(fontType, fontMetrics.getHeight());
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[{").append(baseFont).append("}]");
        return sb.toString();
    }

    @Override
    public FontRenderContext getFontRenderingContext() {
        if (fontRenderingContext == null) {
            // Computed once from the base font and reused for every font type.
            fontRenderingContext = FontUtil.getFontMetrics(baseFont, graphics2d).getFontRenderContext();
        }
        return fontRenderingContext;
    }

    @Override
    public boolean isSimilar(FontSettings fontSettings) {
        // Compares only base fonts, by name, style and size within 1e-6. Graphics, derived fonts
        // and subclass multipliers are ignored, so custom-scaled and plain settings on the same
        // base font count as similar.
        return fontSettings != null && sameFonts(this.getFont(), fontSettings.getFont());
    }

    private boolean sameFonts(Font font, Font otherFont) {
        if (font == null && otherFont ==  null) {
            return true;
        } else if (font != null && otherFont !=  null) {
            return font.getName().equals(otherFont.getName())
                    && font.getStyle() == otherFont.getStyle()
                    && Math.abs(font.getSize2D() - otherFont.getSize2D()) < DOUBLE_PRECISION;
        }
        return false;
    }
}
