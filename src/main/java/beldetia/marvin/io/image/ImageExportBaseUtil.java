/*
 * Builds the comma-separated option string that image export modules parse from display settings.
 * mergeProperties flattens a property container into java.util.Properties.
 * createImageExporterParameter then picks the known keys out of those Properties in a fixed order
 * and appends the caller's options last.
 */
package beldetia.marvin.io.image;

import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.util.Properties;
import java.util.function.Predicate;

/**
 * Turns display properties into image export options.
 */
public class ImageExportBaseUtil {

    /** The display properties that image exports understand. */
    private static final String[] KEYS = {"viewColorScheme", "viewMolbg2d", "viewImplicitH", "atomFont",
        "atomFontSize", "bondSpacing", "boldBondWidth", "wireThickness", "ballRadius", "viewAnyBond",
        "coordinateBondStyle", "viewRendering2d", "chargeWithCircle", "viewCarbonVisibility"};

    private ImageExportBaseUtil() {
    }

    /**
     * Copies the properties of src (may be null) as strings into target.
     * @param filter the keys to copy, null for all
     */
    public static void mergeProperties(Properties target, MPropertyContainer src, Predicate<String> filter) {
        if (src == null) {
            return;
        }
        for (String key : src.getKeys()) {
            Object v = src.getObject(key);
            if (v != null && (filter == null || filter.test(key))) {
                // Values are stored through toString. Null values are skipped, and a key already
                // present in target is overwritten.
                target.setProperty(key, v.toString());
            }
        }
    }

    /**
     * Returns the options of an image export, built from display properties and the given options.
     *
     * @param doc the document; it supplies no settings of its own
     * @return the display properties as "key=value" options, then opts (which win)
     */
    public static String createImageExporterParameter(Properties props, String opts, MDocument doc) {
        StringBuilder sb = new StringBuilder();
        for (String key : KEYS) {
            String v = props.getProperty(key);
            // Values with inner spaces are dropped, because ImageExport treats spaces as option
            // separators. For example, atomFont "Sans Serif" is skipped, while atomFontSize " 12 "
            // becomes "atomFontSize=12,".
            if (v != null && !v.isBlank() && !v.strip().contains(" ")) {
                sb.append(key).append('=').append(v.strip()).append(',');
            }
        }
        // Each kept pair ends with a comma, and opts follows directly after it. Because
        // ImageExport processes tokens left to right and a later key=value replaces an earlier
        // one, opts overrides the values taken from props.
        return sb.append(opts == null ? "" : opts).toString();
    }
}
