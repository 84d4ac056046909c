package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a Property Value which is defined by a pattern. Different
 * patterns of the same set are separated by separator, and each pattern is
 * defined by its name and its definition which is separated by '='.
 * A pattern can contain variables of itself or of previous patterns which
 * are resolved in re-strict ordering.
 * The definition of a variable must be placed inside curly brackets that is
 * scoped with a hash sign '#{variable_def}'.
 * Hints: You should be careful using another pattern in your pattern in order
 * to avoid non-terminating loops.
 */
public class PatternProperty implements Serializable {
    private static final long serialVersionUID = -3617253669859174882L;

    private static final String VARIABLE_PREFIX = "#{";
    private static final String VARIABLE_POSTFIX = "}";
    private static final String PROPERTY_SEPARATOR = ".";
    private static final String PARAMETER_SEPARATOR = "=";
    private static final String PATTERN_SEPARATOR = "..";

    private String representation;

    /**
     * Creates an instance without a representation.
     */
    public PatternProperty() {
    }

    /**
     * Creates an instance with the given pattern.
     *
     * @param representation The pattern string.
     */
    public PatternProperty(String representation) {
        this.representation = representation;
    }

    /**
     * Checks the validity of the pattern.
     *
     * @return <code>true</code> if the value is a valid pattern.
     * <code>false</code> otherwise
     */
    public boolean isValid() {
        if (representation == null || representation.isEmpty()) {
            return false;
        }
        // Valid means the string holds at least one "#{name.property}" variable whose two parts
        // use only ASCII letters, digits, '_' and '-'. Example: "x#{r1.MW}y" is valid and "abc" is
        // not.
        Pattern pattern = Pattern
                .compile(String.format("(.*)(\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E([\\p{Alnum}_-]*)\\Q%s\\E(.*))+",
                                       VARIABLE_PREFIX, PROPERTY_SEPARATOR,
                                       VARIABLE_POSTFIX));
        Matcher matcher = pattern.matcher(representation);

        return matcher.matches();
    }

    /**
     * Calculates the value of the rule string.
     *
     * @param reaction The molecule whose properties resolve unnumbered
     * variables.
     * @param reactants The reactants whose properties resolve numbered
     * variables (numbering starts at 1).
     * @return The resolved value.
     * @throws IllegalArgumentException In case the pattern cannot be resolved.
     */
    String getValue(Molecule reaction, List<Molecule> reactants) throws IllegalArgumentException {
        StringBuilder result = new StringBuilder();
        try {
            // Splitting on "#{" gives the literal text first, then one piece per variable. Each
            // piece holds the definition up to the first "}" followed by more literal text.
            // Example: "a#{r2.MW}b" gives "a" and "r2.MW}b".
            String[] splits = representation.split("\\Q" + VARIABLE_PREFIX + "\\E");

            int index = 0;
            result.append(splits[index]);
            for (int i = ++index; i < splits.length; i++) {
                String definition = splits[i].substring(0, splits[i].indexOf(VARIABLE_POSTFIX));
                String reactant = definition.substring(0, definition.indexOf(PROPERTY_SEPARATOR));

                // retrieve the number of the reactant in case of product or reactant
                char[] reactantDef = reactant.toCharArray();
                // Walks back over trailing digits. Example: "r12" leaves firstNumeric at 0, so
                // reactant 12 is used, which is list index 11.
                int firstNumeric = reactantDef.length - 1;
                boolean isDigit = Character.isDigit(reactantDef[firstNumeric]);
                while (firstNumeric > 0 && isDigit) {
                    firstNumeric--;
                    isDigit = Character.isDigit(reactantDef[firstNumeric]);
                }
                if (firstNumeric == 0 && isDigit) {
                    firstNumeric = -1;
                }

                Molecule target;
                // A name without a trailing number refers to the reaction molecule.
                if (firstNumeric + 1 == reactant.length()) {
                    // result of the reaction.
                    target = reaction;
                } else {
                    // reactants's property
                    target = reactants.get(Integer.parseInt(reactant.substring(firstNumeric + 1)) - 1);
                }

                // Everything after the first dot is the property name, so names may contain dots.
                String propertyName = definition.substring(definition.indexOf(PROPERTY_SEPARATOR) + 1);
                result.append(ReactorUtil.getMoleculeProperty(target, propertyName));
                result.append(splits[i].substring(splits[i].indexOf(VARIABLE_POSTFIX) + 1));
            }

            return result.toString();
        } catch (Exception e) {
            // Any failure surfaces as IllegalArgumentException carrying only the original message.
            // This covers a missing "}" or ".", an empty name, or a reactant number out of range.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Parses the defined property patterns. If the list starts with
     * <code>sep='...'</code>, the quoted text is used as separator.
     *
     * @param patternList The patterns separated by the separator.
     * @param separator The separator of the patterns.
     * @return A Map which stores the pattern name-definition pairs.
     */
    public static Map<String, String> parsePatternsOfProperties(String patternList, String separator) {
        String _separator = separator;
        String patterns = patternList;
        // Example: "sep=';'a=x;b=y" splits "a=x;b=y" on ";". Without a closing quote the substring
        // call throws.
        if (patterns.startsWith("sep=")) {
            int start = patterns.indexOf('\'');
            int end = patterns.indexOf('\'', start + 1);
            _separator = patterns.substring(start + 1, end);
            patterns = patterns.substring(end + 1);
        }
        Map<String, String> parameters = new HashMap<>();
        // The separator is quoted, so regex characters in it, such as the dots of "..", match
        // literally.
        String[] patternsOfReaction = patterns.split("\\Q" + _separator + "\\E");
        for (String pattern : patternsOfReaction) {
            int sepIndex = pattern.indexOf(PARAMETER_SEPARATOR);
            // Splits at the first "=", so definitions may contain "=". A pattern without "="
            // throws, and a repeated name keeps its last definition.
            parameters.put(pattern.substring(0, sepIndex), pattern.substring(sepIndex + 1));
        }

        return parameters;
    }

    /**
     * Parses the defined property patterns.
     * @param patternList patterns separated by '..'
     * @return A Map which stores the pattern: pattern name-definition pairs.
     */
    public static Map<String, String> parsePatternsOfProperties(String patternList) {
        return parsePatternsOfProperties(patternList, PATTERN_SEPARATOR);
    }
}
