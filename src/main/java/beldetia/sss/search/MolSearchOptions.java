/*
 * Holds a search type and an order-sensitivity flag; the other options are accepted but not
 * stored. setOptions parses a text form into the same stored field and checks the values even of
 * options it does not keep. clonecopy copies the two stored fields into another object.
 */
package beldetia.sss.search;

import java.util.Locale;

/**
 * Options of a molecule search.
 * Double bond stereo matching mode, Markush, undefined R atom, bridging R, keep query order and
 * stereo search type are accepted and ignored.
 */
public class MolSearchOptions {

    /**
     * Stored as given; no value is checked here.
     */
    private int searchType;
    /**
     * Defaults to every embedding until set otherwise.
     */
    private boolean orderSensitiveSearch = true;

    /**
     * Creates the options of a search of the given type.
     *
     * @param searchType 2 for substructure search, 5 for identity search
     */
    public MolSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Returns true for every embedding, false for one per distinct target atom set.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        this.orderSensitiveSearch = orderSensitiveSearch;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
    }

    public void setMarkushEnabled(boolean markushEnabled) {
    }

    /**
     * Undefined R atoms and any-atoms of a query match any atom.
     */
    public void setUndefinedRAtom(int undefinedRAtom) {
    }

    public void setBridgingRAllowed(boolean bridgingRAllowed) {
    }

    /**
     * Hits are always given in query atom order.
     */
    public void setKeepQueryOrder(boolean keepQueryOrder) {
    }

    public void setStereoSearchType(int stereoSearchType) {
    }

    /**
     * Sets options from "key=value;key=value", the keys being the setter names without "set".
     * @param options the options, null or blank for none
     * @throws IllegalArgumentException for an unknown key or a bad value
     */
    public void setOptions(String options) {
        // Null or blank text leaves the options unchanged.
        if (options == null || options.isBlank()) {
            return;
        }
        // Items are split on ';' and blank items, such as after a trailing ';', are skipped; the
        // first '=' splits key from value, so a value may itself contain '='.
        for (String item : options.split(";")) {
            if (item.isBlank()) {
                continue;
            }
            int eq = item.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Search option without value: " + item.strip());
            }
            // Keys are stripped and lower-cased with Locale.ROOT, so " OrderSensitiveSearch =
            // false " sets the flag to false.
            String key = item.substring(0, eq).strip().toLowerCase(Locale.ROOT);
            String value = item.substring(eq + 1).strip();
            switch (key) {
                case "ordersensitivesearch": orderSensitiveSearch = toBoolean(value); break;
                // Values of options that are not kept are still parsed, so a bad number throws
                // NumberFormatException, an IllegalArgumentException; items earlier in the string
                // have already been applied and are not undone.
                case "doublebondstereomatchingmode": Integer.parseInt(value); break;
                case "markushenabled": toBoolean(value); break;
                case "undefinedratom": Integer.parseInt(value); break;
                case "bridgingrallowed": toBoolean(value); break;
                case "keepqueryorder": toBoolean(value); break;
                case "stereosearchtype": Integer.parseInt(value); break;
                // The message shows the key with its original case.
                default: throw new IllegalArgumentException("Unknown search option: " + item.substring(0, eq).strip());
            }
        }
    }

    private static boolean toBoolean(String value) {
        // Only "true" or "false" in any case are accepted; "yes" or "1" throw instead of quietly
        // reading as false as Boolean.parseBoolean alone would.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Copies these options into another object.
     * @param target the options to overwrite
     */
    public void clonecopy(MolSearchOptions target) {
        // Only the two stored fields are copied.
        target.searchType = searchType;
        target.orderSensitiveSearch = orderSensitiveSearch;
    }
}
