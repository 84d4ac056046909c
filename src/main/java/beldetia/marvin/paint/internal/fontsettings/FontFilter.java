/*
 * Predicate on a font; SystemFonts drops names whose 10 pt plain font fails it.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;

public interface FontFilter {
    boolean accept(Font font);
}
