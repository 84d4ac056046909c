package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;

/**
 * Used for the system font list in SystemFonts and exposed as SystemFonts.DEFAULT_FONT_FILTER.
 */
class DefaultFontFilter implements FontFilter {

    private static final String ABC = "ABCDEFGHIJKLMNOPQRSTUXYZ";
    /**
     * Upper and lower case are checked in one canDisplayUpTo call.
     */
    private static final String ABCabc = ABC + ABC.toLowerCase();

    @Override
    public boolean accept(Font font) {
        // Accepts only fonts that can display all the letters used in labels
        return font.canDisplayUpTo(ABCabc) == -1;
    }
}
