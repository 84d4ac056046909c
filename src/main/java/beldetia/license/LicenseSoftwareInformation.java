package beldetia.license;

/**
 * Set of software identifiers that are used in license checking.
 * Other values used for license checking should be added to this class.
 */
public class LicenseSoftwareInformation {

    /**
     * Used by License Manager's GUI.
     */
    public static final String LICENSE_MANAGER_GUI = "License Manager GUI";
    /**
     * Used by License Manager's tool.
     */
    public static final String LICENSE_MANAGER_TOOL = "License Manager Tool";
    /**
     * Used by License XML Verifier.
     */
    public static final String LICENSE_XML_VERIFIER = "License XML Verifier";
    /**
     * Used by Python API.
     */
    public static final String PYTHON_API_INFO = "Python API";
}
