/*
 * Lists installed font family names that pass font filters. The default-filtered list is built
 * once, by the holder's static initializer when getSystemFonts is first called, and is shared
 * after that. getFilteredSystemFonts filters a copy, so the shared list is left intact.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SystemFonts {

    private static final class ValidFontHolder {
        private static final List<String> validFontNames;
        static {
            List<String> names = new ArrayList<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
            validFontNames = filterFontNames(names, new DefaultFontFilter());
        }
    }
    public static final FontFilter DEFAULT_FONT_FILTER = new DefaultFontFilter();

    public static final Font DEFAULT_FALLBACK_FONT = new Font("SansSerif", Font.PLAIN, 10);

    public static List<String> getSystemFonts() {
        return ValidFontHolder.validFontNames;
    }

    /**
     * Null filters return the shared list itself; an empty array returns an unfiltered copy.
     */
    public static List<String> getFilteredSystemFonts(FontFilter... filters) {
        if (filters == null) {
            return getSystemFonts();
        }
        return filterFontNames(new ArrayList<String>(getSystemFonts()), filters);
    }

    /**
     * Removes, in place, each name whose 10 pt plain font any filter rejects; the break stops at
     * the first rejection, so each name is removed only once.
     */
    private static List<String> filterFontNames(List<String> fontNames, FontFilter... filters) {
        Iterator<String> it = fontNames.iterator();
        while (it.hasNext()) {
            String name = it.next();
            Font font = new Font(name, Font.PLAIN, 10);
            for (FontFilter filter : filters) {
                if (!filter.accept(font)) {
                    it.remove();
                    break;
                }
            }
        }
        return fontNames;
    }

}
