/*
 * Carries the values of one paint: the colour collection and scale, fixed at construction, plus
 * font settings that getFontSettings(FontSettings) stores lazily. New settings replace the stored
 * ones only when they are not similar, so repeated calls keep returning one instance while the
 * font stays comparable.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

/**
 * The values of one paint: colours, scale and font settings.
 */
public class PaintSettings {

    private final ColorCollection colors;
    private final double scale;
    private FontSettings fontSettings;

    public PaintSettings(ColorCollection colors, double scale) {
        this.colors = colors;
        this.scale = scale;
    }

    public ColorCollection getColors() {
        return colors;
    }

    /**
     * Returns the scale of the paint.
     *
     * @return pixels per Angstrom
     */
    public double getScale() {
        return scale;
    }

    /**
     * Returns the stored font settings.
     *
     * @return the stored settings, or null before the first {@link #getFontSettings(FontSettings)}
     */
    public FontSettings getFontSettings() {
        return fontSettings;
    }

    /**
     * Returns the font settings to paint with, storing new ones.
     *
     * @return the stored settings when they are similar to fs; otherwise fs, which is stored
     */
    public FontSettings getFontSettings(FontSettings fs) {
        // The first call always stores fs. Later calls replace the stored settings only when
        // isSimilar rejects fs, so callers may get back an object other than the one they passed.
        if (fontSettings == null || !fontSettings.isSimilar(fs)) {
            fontSettings = fs;
        }
        return fontSettings;
    }

    public void setStereoFontSettings(FontSettings fs) {
    }
}
