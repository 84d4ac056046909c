package beldetia.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses a string by splitting it into space separated tokens, and each of those tokens into name:value pairs.
 */
public class CxOptions {
    public static final String DEFAULT_OPTION_SEPARATOR = " ";
    public static final char DEFAULT_OPTION_DIVIDER = ':';
    
    private String delimiter;
    private final char divider;
    
    /**
     * Keys are lowercase. Values are Strings for ordinary options and List<String> for repeatable
     * ones, and the getters cast to match.
     */
    private final Map<String, Object> optMap = new HashMap<>();
    
    /** By default no option is <b>repeatable</b> so the option value of a multi option is overwritten. */
    private final List<String> repeatableOptions = new ArrayList<>();

    /**
     * Creates a new option parser with separator ' ' and divider ':'.
     * Any option name is accepted.
     * @param optionString option string to parse
     */
    public CxOptions(String optionString) {
        this((String[]) null, optionString, DEFAULT_OPTION_SEPARATOR, DEFAULT_OPTION_DIVIDER);
    }

    /**
     * Creates a new option parser with separator ' ' and divider ':'.
     * @param allowedOptions array of valid keys
     * @param optionString option string to parse
     */
    public CxOptions(String[] allowedOptions, String optionString) {
        this(allowedOptions, optionString, DEFAULT_OPTION_SEPARATOR, DEFAULT_OPTION_DIVIDER);
    }

    /**
     * Creates a new option parser with the given separator string and divider character.
     * Name:value pairs are parsed as name divider value.
     * Name:value pairs separated by the separator string.
     * The keys (names) and values shall not contain the separator string.
     * The value may contain the divider character.
     * If the names are found in the valid options array then the {key}{divider} prefix is stripped from the value.
     * Valid names are compared ignoring case. In the internal map the lowercase valid name is used.
     * If the name is not valid then an IllegalArgumentException is thrown.
     * Except if the name is empty. In that case the name:value is skipped simply.
     * Empty values are allowed.
     * There is a reservation: The first <b>sep=separator-string</b> option is parsed always and have a special handling. 
     * It's a way to introduce an empty separator string.
     * @param allowedOptions array of valid names
     * @param optionString option string to parse like `name1:foo name2:bar name3:baz`
     * @param separator the separator string
     * @param divider the divider character
     */
    public CxOptions(String[] allowedOptions, String optionString, String separator, char divider) {
        this(allowedOptions, null, optionString, separator, divider);
    }
    
    public CxOptions(String[] allowedOptions, String[] repeatableOptions, String optionString, String separator, char divider) {
        // Repeatable names are registered before parsing so that setOption collects their values
        // into lists.
        if (repeatableOptions != null) {
            for (int i = 0; i < repeatableOptions.length; i++) {
                addRepeatableOption(repeatableOptions[i]);
            }
        }

        // The sep= prefix may replace this value below.
        delimiter = separator;
        this.divider = divider;

        // convert the allowed options to lowercase for simpler comparison
        String[] lowerAllowedOptions = null;
        if (allowedOptions != null) {
            lowerAllowedOptions = new String[allowedOptions.length];
            // Allowed names are lowercased once here. Each token is lowercased when it is matched.
            for (int i = 0; i < lowerAllowedOptions.length; i++)
                lowerAllowedOptions[i] = allowedOptions[i].toLowerCase();
        }

        if (optionString == null) {
            optionString = "";
        }

        // nothing to do, just return
        if (optionString.trim().isEmpty()) {
            return;
        }

        // The sep= prefix is recognized only at the very start of the string, before any trimming.
        // Example: "sep=; a:1;b:2" uses ";" as the separator, and "a:1;b:2" is what gets parsed.
        if (optionString.startsWith("sep=")) {
            // find end of the separator string
            int firstSpacePos = optionString.indexOf(' ');
            if (firstSpacePos == -1)
                throw new IllegalArgumentException(
                "The separator string option must be ended with a space (which is not part of the separator string).");

            // use this separator
            delimiter = optionString.substring("sep=".length(), firstSpacePos);
            // "sep= " yields an empty separator, which falls back to a single space.
            if (delimiter.isEmpty()) {
                delimiter = DEFAULT_OPTION_SEPARATOR;
            }

            // advance to the remainder of the string
            optionString = optionString.substring(firstSpacePos + 1);
        }

        // Starting at minus the separator length makes the first token begin at index 0. Example:
        // "a:1 b:2" yields "a:1" inside the loop and "b:2" after it.
        int lastIdx = 0 - delimiter.length();
        int nextIdx = optionString.indexOf(delimiter);
        while (nextIdx != -1) {
            // everything in between is an option separated by divider
            String token = optionString.substring(lastIdx + delimiter.length(), nextIdx);
            // Empty tokens from leading or repeated separators are skipped.
            if (token.length() > 0) {
                processOption(lowerAllowedOptions, token, divider);
            }
            lastIdx = nextIdx;
            nextIdx = optionString.indexOf(delimiter, lastIdx + Math.max(delimiter.length(), 1));
        }

        // there might be text after last separator
        String token = optionString.substring(lastIdx + delimiter.length());
        if (token.length() > 0)
            processOption(lowerAllowedOptions, token, divider);

    }
    
    private void processOption(String[] allowedOptions, String option, char divider) {
        if (allowedOptions == null)
            processOption(option, divider);
        else
            processOptionCheckAllowed(allowedOptions, option, divider);
    }

    private void processOptionCheckAllowed(String[] allowedOptions, String option, char divider) {
        for (int i = 0; i < allowedOptions.length; i++) {
            String extOpt = allowedOptions[i] + divider;
            // The token must start with the allowed name plus the divider, compared without case,
            // and the first match wins. The value keeps its original case.
            if (option.toLowerCase().startsWith(extOpt)) {
                String optValue = option.substring(extOpt.length());
                setOption(allowedOptions[i], optValue);
                return;
            }
        }  
        // invalid option name found
        int idx = option.indexOf(divider);
        if (idx > -1) {
            // shorten
            option = option.substring(0, idx);
        }
        // A token with a blank name, such as ":x", is skipped without an error.
        if (option.trim().isEmpty()) { 
            // There is no difference between the blank option and the invalid name 
            // because setOption() would not do anything also in this case.
            return; 
        }
        throw new IllegalArgumentException("Illegal option: " + option);
    }

    private void processOption(String option, char divider) {
        int nameEnd = option.indexOf(divider);
        // Without an allowed list, every token needs a divider. The value is everything after the
        // first divider, so "a:b:c" gives name "a" and value "b:c".
        if (nameEnd == -1)
            throw new IllegalArgumentException("Option without value: >" + option + "<");
        int valueStart = nameEnd + 1;
        String name = option.substring(0, nameEnd);
        String value = option.substring(valueStart);
        setOption(name.toLowerCase(), value);
    }
    
    /**
     * Sets the option name to the optValue.
     * Non <b>repeatable</b> option values are simply overwritten.
     * Repeatable option values are stored in a List and new values are appended to this list.
     * @param optionName option key to set its value 
     * @param optionValue option value, can be null
     */
    private void setOption(String optionName, String optionValue) {
        optionName = optionName.toLowerCase();

        // addRepeatableOption stores names in lowercase, so this lookup matches.
        if (repeatableOptions.contains(optionName)) {
            @SuppressWarnings("unchecked")
            List<String> valueList = (List<String>) optMap.get(optionName);
            if (valueList == null) {
                valueList = new ArrayList<>();
                optMap.put(optionName, valueList);
            }
            valueList.add(optionValue);
        }
        else {
            // simply overwrite non repeatable values
            optMap.put(optionName, optionValue);
        }
    }

    /**
     * Returns the value for the given option as boolean.
     * The y/n String is converted to boolean
     * @param option option name
     * @param def default response value
     * @return the boolean value
     */
    public boolean getBoolValue(String option, boolean def) {
        String value = getStringValue(option);
        if (value == null) {
            return def;
        }
        return getBooleanValue(option, value, def);
    }

    /**
     * Static utility method to get a boolean from the value string.
     * The y/n String is converted to boolean
     * @param name option name for the error message, can be null
     * @param value the String value for the conversion
     * @param def default response value
     * @return the boolean value
     */
    public static boolean getBooleanValue(String name, String value, boolean def) {
        if (value == null) {
            return def;
        }
        if (value.equalsIgnoreCase("y")) {
            return true;
        }
        if (value.equalsIgnoreCase("n")) {
            return false;
        }
        // Only y or n, in any case, are accepted. Anything else throws, so the return below is
        // never reached.
        throwBadOptionValueException(value.toCharArray(), name);
        return false; //dummy
    }
    
    /**
     * Returns the option value as char[].
     * @param option option id
     * @return the option value
     */
    public char[] getValue(String option) {
        // Only for non-repeatable options, because a repeatable option's List value fails the
        // String cast. The same holds for both getStringValue methods.
        String value = (String) optMap.get(option.toLowerCase());
        if (value == null)
            return null;
        return value.toCharArray();
    }
    
    /**
     * Returns the option value as String or <b>null</b> if the option with the given name was not found in the valid keys.
     * @param option option id, not null
     * @return The option value or <b>null</b>.
     */
    public String getStringValue(String option) {
        return (String) optMap.get(option.toLowerCase());
    }
    
    /**
     * Returns the value for the given option as String or the default response if the option does not exist.
     * @param option option id
     * @param dfltValue the default response value
     * @return the String value of dfltValue if the option does not exist
     */
    public String getStringValue(String option, String dfltValue) {
        String val = (String) optMap.get(option.toLowerCase());
        if (val == null)
            return dfltValue;
        return val;
    }

    /**
     * Utility method to get an int value for the given option or return the default response if the option does not exist.
     * @param option option id
     * @param dfltValue the default response value
     * @return the int value of the default value
     */
    public int getIntValue(String option, int dfltValue) {
        int v = dfltValue;
        String s = getStringValue(option);
        if (s != null) {
            // A non-numeric value throws NumberFormatException instead of falling back to the
            // default.
            v = Integer.parseInt(s);
        }
        return v;
    }

    /**
     * Sets the option name to the optValue, overwriting any previous value.
     * @param optName option key to set its value 
     * @param value option value
     * @throws IllegalArgumentException value can not be set if the option is previously activated at {@link #addRepeatableOption(String optionName)}
     */
    public void setOptionValue(String optName, String value) {
        // Refused for repeatable options so that their map entry stays a List.
        if (repeatableOptions.contains(optName.toLowerCase())) {
            throw new IllegalArgumentException(optName + " is repeatable");
        }
        optMap.put(optName.toLowerCase(), value);
    }

    /**
     * Removes the option from the parser.
     * @param optName Name of option, case insensitive
     */
    public void removeOption(String optName) {
        optMap.remove(optName.toLowerCase());
    }

    /**
     * Returns the iterator of the names of the options parsed so far.
     * @return the iterator of the options
     */
    public Iterator<String> optionNames() {
        // The order is HashMap order, not parse order. The iterator is backed by the map, so its
        // remove deletes the option.
        return optMap.keySet().iterator();
    }
    
    /**
     * Tests if option name is present in the map.
     * @param name Name of option, case insensitive
     * @return true if the option name is present
     */
    public boolean containsOptionName(String name) {
        return optMap.containsKey(name.toLowerCase());
    }

    /**
     * Registers a repeatable option.
     * @param optionName option name
     */
    public void addRepeatableOption(String optionName) {
        repeatableOptions.add(optionName.toLowerCase());
    }

    /**
     * Returns a list of values of a repeatable option.
     * @param optionName option name
     * @return list of values of a repeatable option
     * @throws IllegalArgumentException if the specified option name is not found in the list of
     *   repeatable options
     * @see #addRepeatableOption(String optionName)
     */
    public List<String> getValueList(String optionName) {
        optionName = optionName.toLowerCase();
        
        if (!repeatableOptions.contains(optionName)) {
            throw new IllegalArgumentException(optionName + " is not a repeatable option");
        }

        @SuppressWarnings("unchecked")
        List<String> ret = (List<String>) optMap.get(optionName);
        // Null when the option is repeatable but never appeared in the parsed string.
        return ret;
    }

    
    /**
     * Rebuilds the option string the way the program would output it,
     * including the "sep=SEPARATOR " at the beginning of the string and 
     * the divider character and separator string delimiter.
     * One separator string at the end.
     * @return the rebuilt option string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // delimiter is null only if a null separator was given together with a blank option
        // string.
        if (delimiter != null)
            sb.append("sep=").append(delimiter).append(" ");
        // Pairs come out in HashMap order, not in the order they were parsed.
        Iterator<String> names = optMap.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            Object value = optMap.get(name);
            // Every pair, including the last, is followed by the separator. Example: with " " the
            // result is "sep=  a:1 b:2 ", and parsing it again falls back to the space separator.
            // A repeatable option gives one pair per value.
            for (Object v : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                sb.append(name).append(divider).append(v).append(delimiter);
            }
        }
        return sb.toString();
    }
    
    public static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Value '" + new String(carr) + "' for option '" + optionName + "'");
    }
    
    public static void log(char[] carr) {
        if (carr == null) {
            System.out.println("null");
            return;
        }
        System.out.println(new String(carr));
    }
    
    public static void log(boolean b) {
        System.out.println(b);
    }
}
