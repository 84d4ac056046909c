package beldetia.sss.search;

import java.util.Locale;

/**
 * Options of a molecule search.
 * Markush, bridging R, double bond stereo and stereo search settings are stored only.
 */
public class MolSearchOptions {

    private int searchType;
    private boolean orderSensitiveSearch = true;
    private int doubleBondStereoMatchingMode;
    private boolean markushEnabled;
    private int undefinedRAtom;
    private boolean bridgingRAllowed;
    private boolean keepQueryOrder;
    private int stereoSearchType;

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
        this.doubleBondStereoMatchingMode = mode;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        this.markushEnabled = markushEnabled;
    }

    /**
     * Undefined R atoms and any-atoms of a query match any atom.
     */
    public void setUndefinedRAtom(int undefinedRAtom) {
        this.undefinedRAtom = undefinedRAtom;
    }

    public void setBridgingRAllowed(boolean bridgingRAllowed) {
        this.bridgingRAllowed = bridgingRAllowed;
    }

    /**
     * Hits are always given in query atom order.
     */
    public void setKeepQueryOrder(boolean keepQueryOrder) {
        this.keepQueryOrder = keepQueryOrder;
    }

    public void setStereoSearchType(int stereoSearchType) {
        this.stereoSearchType = stereoSearchType;
    }

    /**
     * Sets options from "key=value;key=value", the keys being the setter names without "set".
     * @param options the options, null or blank for none
     * @throws IllegalArgumentException for an unknown key or a bad value
     */
    public void setOptions(String options) {
        if (options == null || options.isBlank()) {
            return;
        }
        for (String item : options.split(";")) {
            if (item.isBlank()) {
                continue;
            }
            int eq = item.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Search option without value: " + item.strip());
            }
            String key = item.substring(0, eq).strip().toLowerCase(Locale.ROOT);
            String value = item.substring(eq + 1).strip();
            switch (key) {
                case "ordersensitivesearch": orderSensitiveSearch = toBoolean(value); break;
                case "doublebondstereomatchingmode": doubleBondStereoMatchingMode = Integer.parseInt(value); break;
                case "markushenabled": markushEnabled = toBoolean(value); break;
                case "undefinedratom": undefinedRAtom = Integer.parseInt(value); break;
                case "bridgingrallowed": bridgingRAllowed = toBoolean(value); break;
                case "keepqueryorder": keepQueryOrder = toBoolean(value); break;
                case "stereosearchtype": stereoSearchType = Integer.parseInt(value); break;
                default: throw new IllegalArgumentException("Unknown search option: " + item.substring(0, eq).strip());
            }
        }
    }

    private static boolean toBoolean(String value) {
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
        target.searchType = searchType;
        target.orderSensitiveSearch = orderSensitiveSearch;
        target.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        target.markushEnabled = markushEnabled;
        target.undefinedRAtom = undefinedRAtom;
        target.bridgingRAllowed = bridgingRAllowed;
        target.keepQueryOrder = keepQueryOrder;
        target.stereoSearchType = stereoSearchType;
    }
}
