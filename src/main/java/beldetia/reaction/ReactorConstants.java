package beldetia.reaction;

/**
 * String constants used by the Reactor class.
 */
public class ReactorConstants {

    /**
     * String constant defining the synthesis code property name.
     */
    public static final String PROPERTY_SYNTHESISCODE = "Synthesis Code";
    /**
     * String constant defining the reactant matching rule tag in rxnfile data.
     */
    public static final String REACTANT_MATCHING_RULE_TAG = "REACTANT MATCHING";

    /**
     * String constant defining the reactivity rule tag in rxnfile data.
     */
    public static final String REACTIVITY_RULE_TAG = "REACTIVITY";

    /**
     * String constant defining the exclude rule tag in rxnfile data.
     */
    public static final String EXCLUDE_RULE_TAG = "EXCLUDE";

    /**
     * String constant defining the selectivity rule tag in rxnfile data.
     */
    public static final String SELECTIVITY_RULE_TAG = "SELECTIVITY";

    /**
     * String constant defining the selectivity tolerance tag in rxnfile data.
     */
    public static final String TOLERANCE_TAG = "TOLERANCE";

    /**
     * String constant defining the reaction standardization tag in rxnfile data.
     */
    public static final String STANDARDIZATION_TAG = "STANDARDIZATION";

    /**
     * String constant defining the minor products in JChem rxnfile data.
     * The same constant is available in the Reactor class.
     */
    public static final String MINOR_PRODUCT_TAG = "CXN_REACTOR_MINOR_PRODUCT";

}
