/*
 * Splits configuration strings on a literal ".." separator.
 */
package beldetia.util.config;

/**
 * Configuration string helpers.
 */
public class ConfigTools {

    private static final String ITEM_SEPARATOR = "..";

    /**
     * Splits a configuration string into its items, which are separated by "..".
     */
    public static String[] getItems(String s) {
        // Pattern.quote makes the dots literal; trailing empty items are dropped, so "a..b.."
        // gives a and b.
        return s.split(java.util.regex.Pattern.quote(ITEM_SEPARATOR));
    }
}
