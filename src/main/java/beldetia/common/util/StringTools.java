/*
 * Two static helpers: a blank test that treats null like empty text, and a join of an int array.
 */
package beldetia.common.util;

/**
 * String helpers.
 */
public final class StringTools {

    private StringTools() {
    }

    /**
     * Returns true if the string is null, empty or whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Joins the numbers with the separator, e.g. {1,2,3} and "-" give "1-2-3".
     */
    public static String arrayToString(int[] a, String sep) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between elements, so an empty array gives an empty string and
        // {7} gives "7".
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }
}
