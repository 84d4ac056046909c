package beldetia.license;

import java.util.HashSet;
import java.util.Set;

/**
 * Class representing problems reported on a license
 */
public class LicenseExceptionHandler {
    public static final String LICENSE_CONTACT = "Please visit " +
            "https://docs.vendor.example/display/docs/about-licensing.md or " +
            "contact sales@vendor.example to obtain the corresponding license.\n";
    private static final String LICENSE_FILE_NOT_FOUND = "No license file was found";
    private static final String LICENSE_PROBLEM = "No valid license has been found";
    /**
     * The time limit is fixed into this text when the class is initialised.
     */
    private static final String VERIFICATION_TIMEOUT = "Reading one or more license file has caused a time out "
            + "after " + XMLReader.LICENSE_READ_TIME_LIMIT+ " milliseconds. It probably means "
            + "that (at least) one of the license files' size is unexpectedly big.\n";
    /**
     * Diagnostic state collected while licenses are read. getInstance makes it process-wide, and
     * it stays until clearCache.
     */
    private boolean licenseEverRead = false;
    private boolean licenseReadingHasTimeouted = false;
    /**
     * A set, so a repeated problem is reported once. Its listing order is not stable.
     */
    private final Set<String> permissionProblems = new HashSet<>();

    /**
     * Protected, so it can be subclassed, but getInstance always returns the one shared instance.
     */
    protected LicenseExceptionHandler() {

    }

    /**
     * Informs this handler an unsuccessful verification of the license read.
     * Applications can use this flag to determine whether (1) the LicenseVerifier has never finished reading and
     * verifying the license, or (2) it has been successfully completed.
     *
     * @param licenseReadingHasTimeouted tells whether the license reading has timed out (true) or not (false)
     */
    public void setLicenseVerificationHasTimeouted(boolean licenseReadingHasTimeouted) {
        this.licenseReadingHasTimeouted = licenseReadingHasTimeouted;
    }

    private static class SingletonHolder {

        /**
         * Created on the first getInstance call. Class initialisation makes that creation happen
         * once, even with concurrent callers.
         */
        private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();
    }

    /**
     * Returns the current status of the exception handler object.
     *
     * @return the current status of exception handler
     */
    public static LicenseExceptionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Set whether a license file was found for the product on the system.
     *
     * @param read true if a license file was found on the system; false otherwise
     */
    public void setLicenseRead(boolean read) {
        this.licenseEverRead = read;
    }

    /**
     * Returns the exception message concerning a product not having a permission
     * to run.
     *
     * @return the exception message concerning a product not having a permission to run.
     */
    public String generateMessage(String product) {
        // Uses the state recorded so far, so call it after reading has finished to get a complete
        // message.
        return generateMessage(product, getProblemMessage());
    }

    /**
     * Returns the exception message concerning a product not having a permission
     * to run.
     *
     * @return the exception message concerning a product not having a permission to run.
     */
    public String generateMessage(String product, String problemMessage) {
        // Every message also asks LicenseReader's singleton for the license path.
        return problemMessage + ".\n"
                + "Product name: " + product + "\n"
                + generateLicensePathMessage()
                + LICENSE_CONTACT;
    }

    /**
     * Returns the license problem: (1) license file was not found, and/or (2) it was not possible to read it
     * within the specified timeframe (implying, for instance, that the file size is too big).
     *
     * @return the license problem type
     */
    public String getProblemMessage() {
        StringBuilder sb = new StringBuilder();

        // The parts are appended in this order with no separator between them.
        if (!licenseEverRead) {
            sb.append(LICENSE_FILE_NOT_FOUND);
        }
        if (!permissionProblems.isEmpty()) {
            sb.append("The following permission problems are found that may caused the failure:\n");
            for (String permissionProblem : permissionProblems) {
                sb.append(permissionProblem).append("\n");
            }
        }
        if (licenseReadingHasTimeouted) {
            sb.append(VERIFICATION_TIMEOUT);
        }
        // The generic text is used only when a license was read, no permission problem was
        // recorded and no timeout happened.
        return sb.isEmpty() ? LICENSE_PROBLEM : sb.toString();
    }

    /**
     * Generate message about the license folder
     *
     * @return the message about the license folder
     */
    private static String generateLicensePathMessage() {
        return "Licenses are read from: " + LicenseReader.getInstance().getFullLicensePath() + "\n";
    }

    /**
     * Returns an exception message of a license exception of a product.
     *
     * @return an exception message of a license exception of a product.
     */
    public static String getLicenseExceptionMessage() {
        return LICENSE_PROBLEM + ".\n"
                + LICENSE_CONTACT;
    }

    /**
     * Add a permission problem to the handler in order to include it in the message
     *
     * @param permissionProblem error message to add
     */
    void addPermissionProblem(String permissionProblem) {
        this.permissionProblems.add(permissionProblem);
    }

    /**
     * Returns the handler to its initial state, as if no reading had happened.
     */
    void clearCache() {
        this.setLicenseRead(false);
        this.permissionProblems.clear();
        this.licenseReadingHasTimeouted = false;
    }
}
