/*
 * Logs a diagnostic summary of where licenses can be found: the library version, the
 * BELDETIA_LICENSE_URL environment variable, the beldetia.license.url system property, the running
 * user and home directories, the default license file and the default licenses folder.
 * printLicenceFileInfo runs the helpers in that fixed order between two banner lines. The helpers
 * only log and change no state. Canonical path lookups can throw IOException, which propagates to
 * the caller.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.IOException;

/**
 * Class for logging useful information about the installed licences
 *
 */
public class LicenseInfoLogger {

    private static final System.Logger LOG = System.getLogger(LicenseInfoLogger.class.getName());

    private static final String DOC_URL = "https://docs.beldetia.com/display/docs/Installing_to_Servers.html";

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private LicenseInfoLogger() {
    }

    public static void printLicenceFileInfo() throws IOException {
        LOG.log(System.Logger.Level.INFO, "############################################# Licence file information #############################################");
        LOG.log(System.Logger.Level.INFO, "Beldetia Core Libraries version: {0}", VersionInfo.getDisplayVersion());
        // The environment variable and property checks cannot fail, so they run before the file
        // system checks that may throw and cut the output short.
        checkEnvironmentVariable();
        checkProperty();
        checkUserLicence();
        LOG.log(System.Logger.Level.INFO, "You can read more about Licence installation at: {0}", DOC_URL);
        LOG.log(System.Logger.Level.INFO, "######################################### End of licence file information #########################################");
    }

    private static void checkUserLicence() throws IOException {
        LOG.log(System.Logger.Level.INFO, "Running user: {0}", System.getProperty("user.name"));
        // System.Logger formats messages with parameters using MessageFormat, where a single quote
        // starts a quoted section, so the doubled quote prints one apostrophe.
        LOG.log(System.Logger.Level.INFO, "Running user''s home: {0}", System.getProperty("user.home"));
        LOG.log(System.Logger.Level.INFO, "Beldetia home: {0}", DotfileUtil.getDotDir().getCanonicalPath());
        checkLicenceCxl();
        checkLicencesDir();
    }

    private static void checkLicencesDir() throws IOException {
        var licensesDir = LicenseReader.getInstance().getDefaultLicensesFolder();
        LOG.log(System.Logger.Level.INFO, "Licenses can also be installed in: {0}", licensesDir.getCanonicalPath());
        if (licensesDir.exists()) {
            LOG.log(System.Logger.Level.INFO, "{0} exists", licensesDir.getCanonicalPath());
            // File.list returns null when the path is not a readable directory; both null and an
            // empty array fall into the "No additional licence" branch. Every entry is logged,
            // including subdirectories and files of any type.
            String[] licFiles = licensesDir.list();
            if (licFiles != null && licFiles.length != 0) {
                for (String licFile : licFiles) {
                    LOG.log(System.Logger.Level.INFO, "Additional licence: {0}", new File(licensesDir, licFile).getCanonicalPath());
                }
            } else {
                LOG.log(System.Logger.Level.INFO, "No additional licence found in {0}", licensesDir.getCanonicalPath());
            }
        } else {
            LOG.log(System.Logger.Level.INFO, "{0} does not exist", licensesDir.getCanonicalPath());
        }
    }

    private static void checkLicenceCxl() throws IOException {
        var licenseCxl = LicenseReader.getInstance().getDefaultLicenseFile();
        if (licenseCxl.exists()) {
            LOG.log(System.Logger.Level.INFO, "license.cxl can be found at: {0}", licenseCxl.getCanonicalPath());
        } else {
            LOG.log(System.Logger.Level.INFO, "license.cxl cannot be found at: {0}", licenseCxl.getCanonicalPath());
        }
    }

    private static void checkProperty() {
        var prop = System.getProperty("beldetia.license.url");
        // A null property and an empty string are both reported as not set.
        if (prop != null && !prop.isEmpty()) {
            LOG.log(System.Logger.Level.INFO, "{0} runtime property is set to: {1}", "beldetia.license.url", prop);
        } else {
            LOG.log(System.Logger.Level.INFO, "{0} runtime property is not set", "beldetia.license.url");
            LOG.log(System.Logger.Level.INFO, "You can set it to java like -D{0}=path/to/license.cxl", "beldetia.license.url");
        }
    }

    private static void checkEnvironmentVariable() {
        String env = System.getenv("BELDETIA_LICENSE_URL");
        // Like the property check, a null or empty value counts as not set.
        if (env != null && !env.isEmpty()) {
            LOG.log(System.Logger.Level.INFO, "{0} environment variable is set to: {1}", "BELDETIA_LICENSE_URL", env);
        } else {
            LOG.log(System.Logger.Level.INFO, "{0} environment variable is not set", "BELDETIA_LICENSE_URL");
        }
    }

}
