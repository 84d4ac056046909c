package beldetia.marvin.paint.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Methods for helping internal subscript representation in molecule atom labels.
 *
 * <p>Inside a molecule, subscripts can be written within an atom label using an underline character. However to
 * display real underline characters, a backslash character must be placed in front of it.</p>
 * <p>To have an underline character, a sequence of <code>\\_</code> has to be written.</p>
 */
public class SubscriptUtil {

    /**
     * Alternatives are tried in order at each position, so an escaped "\_" or "\\" matches as a
     * whole instead of leaving a bare '_'.
     */
    private static final String regex = "(\\\\[ibmusSn_^])" //escaped font style attributes and subscript characters
            + "|(\\\\\\\\)" //escaped '\'
            + "|([_\\^])"; //unescaped characters: '_' '^'
    private static final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

    /**
     * This method tries to escape every subscript letter in a string.
     * If there is a backslash character in front of them, they will be ignored
     * because they have their special function in TeX formatting.
     * <p>
     * The regular expression contains 3 capturing groups.
     * <ul>
     *     <li>The first one matches font style modifier commands.</li>
     *     <li>The second one matches two consecutive backslashes.</li>
     *     <li>The last one matches subscript characters.</li>
     * </ul>
     * </p>
     */
    public static String escapeSubscript(String s) {
        Matcher matcher = pattern.matcher(s);
        StringBuilder target = new StringBuilder();
        int min = 0;
        while (matcher.find()) {
            target.append(s, min, matcher.end());
            String hint = matcher.group(0);
            // Escaped commands and "\\" stay as they are. A bare '_' or '^' gets one
            // backslash in front, so "CH_3" becomes "CH\_3".
            if (matcher.group(3) != null) {
                // The match sits at the end of target, so this offset lands right before it.
                int offset = Math.max(0, target.length() - hint.length());
                target.insert(offset, "\\");
            }
            min = matcher.end();
        }
        // Text after the last match is appended; an input with no matches comes back unchanged.
        target.append(s.substring(min));
        return target.toString();
    }
}
