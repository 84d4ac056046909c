/*
 * Keeps a mutable copy of the arguments and removes each option, together with its value, when
 * lookup finds it. Options must therefore be looked up before getRemainingArgs is read. Only the
 * first occurrence is taken per call, so a repeated option needs repeated lookups.
 */
package beldetia.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command-line query: options are looked up by their short or long name, and each lookup
 * consumes its arguments, so that the arguments left over are the positional ones.
 */
public class CLQ {

    private final List<String> args;

    /**
     * Creates a query over a copy of the command-line arguments.
     *
     * @param args the command-line arguments
     * @param reserved not used; callers pass null
     */
    public CLQ(String[] args, String[] reserved) {
        // List.of throws NullPointerException if any element of the array is null.
        this.args = new ArrayList<>(List.of(args));
    }

    /**
     * Finds the first argument equal to the short or the long name (case-sensitively) and
     * consumes it, with the value that follows it when {@code tokens} is 2.
     *
     * @param shortName short name, such as "-o", or null if there is none
     * @param longName long name, such as "--output"
     * @param description not used
     * @param tokens 1 for a flag, 2 for an option with a value
     * @return the parameter, or null if the option is absent
     * @throws ArgumentException if the value of the option is missing
     */
    public Parameter lookup(String shortName, String longName, String description, int tokens,
                            boolean b1, boolean b2) throws ArgumentException {
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.equals(shortName) || a.equals(longName)) {
                // With tokens 2, an option given as the last argument has no value: for args [-o],
                // i + 2 = 2 > 1, so it throws.
                if (i + tokens > args.size()) {
                    throw new ArgumentException("Missing value of option " + a);
                }
                // subList is a view, so clearing it removes the option and its value from args;
                // the value is read into the Parameter before the clear.
                List<String> consumed = args.subList(i, i + tokens);
                Parameter p = new Parameter(tokens > 1 ? consumed.get(tokens - 1) : null);
                consumed.clear();
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the arguments that no lookup has consumed, in order.
     */
    public List<String> getRemainingArgs() {
        // A read-only view rather than a copy, so later lookups change what it shows.
        return Collections.unmodifiableList(args);
    }

    /**
     * An option found on the command line.
     */
    public static class Parameter {

        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        public String getString() {
            return value;
        }

        public int getInt() {
            // Integer.parseInt throws NumberFormatException for a flag, whose value is null, and
            // for non-numeric text.
            return Integer.parseInt(value);
        }
    }
}
