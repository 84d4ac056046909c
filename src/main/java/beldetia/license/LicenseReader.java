/*
 * Gathers license texts from several places, verifies them, and answers queries about the
 * resulting licenses through one shared instance. read() pulls raw text into cxlFileContents from
 * four sources: the Java system property, the environment variable, a built-in classpath resource
 * and the user's dot directory. It records each location in licensePaths, and setLicense and
 * setLicenseFile can add more text directly. fetch() must run afterwards to verify that text
 * through XMLVerifier into licenses and to merge in what the current remote reader offers. Query
 * and report methods combine local and remote licenses, and clear() empties both collections and
 * restores the real remote reader.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class LicenseReader {
    /**
     * Holds one or more license locations separated by semicolons, read by read() after the system
     * property.
     */
    public static final String ENVIRONMENT_VARIABLE_PATH = "BELDETIA_LICENSE_URL";
    public static final String JAVA_PROPERTY_PATH = "beldetia.license.url";
    public static final String DEFAULT_LICENSE_FILE = "license.cxl";
    private static final String LICENSE_FILE_EXTENSION = "cxl";
    private static final String DEFAULT_LICENSE_DIRECTORY = "licenses";
    /**
     * A token equal to this in a path list is recorded in licensePaths, but no file is read for
     * it.
     */
    private static final String DEFAULT_PATH = "default";

    /**
     * Installation logger that can provide diagnostic output about
     * license-related actions.
     */
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    /**
     * Both readers are static, so every LicenseReader shares them and any state they keep;
     * ignoreRefresh picks one and clear() restores the throttled real one.
     */
    private static final RemoteLicenseReader fakeRemoteLicenseReader = new FakeRemoteLicenseReader();
    private static final RemoteLicenseReader validRemoteLicenseReader = new ThrottlingRemoteLicenseReader(new RemoteLicenseReaderImpl());
    /**
     * Raw license texts not yet verified; fetch() walks this set in no fixed order.
     */
    private final Set<LicenseFileContent> cxlFileContents = new HashSet<>();
    /**
     * Verified licenses in insertion order, kept free of duplicates because verifyCXLContents and
     * fetchRemoteLicenses check contains before adding.
     */
    private final List<License> licenses = new ArrayList<>();
    /**
     * Every location seen, in first-seen order and without repeats; getFullLicensePath joins it
     * with semicolons.
     */
    private final List<String> licensePaths = new ArrayList<>();
    private String lastLicensePath = "";
    private XMLVerifier verifier = null;
    private RemoteLicenseReader remoteLicenseReader = validRemoteLicenseReader;
    /**
     * Optional filter applied when verified licenses are added; null lets every license through.
     */
    private SoftwareDescriptor licenseContextFilter;

    /**
     * Package-private so the singleton holder can build it; licenseContextFilter is still null
     * here, so the remote reader starts without context until setLicenseContextFilterInformation
     * runs.
     */
    LicenseReader() {
        this.remoteLicenseReader.setLicenseContext(this.licenseContextFilter);
    }

    /**
     * INSTANCE is created on the first getInstance call, once per class loader, because the JVM
     * initialises this holder class lazily and only once.
     */
    private static class SingletonHolder {
        private static final LicenseReader INSTANCE = new LicenseReader();
    }

    public static LicenseReader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Drops verified licenses and unverified texts but keeps licensePaths and lastLicensePath, so
     * getFullLicensePath still lists earlier locations after a reload.
     */
    public void clear() {
        this.licenses.clear();
        this.cxlFileContents.clear();
        LicenseExceptionHandler.getInstance().clearCache();
        this.resetRemoteLicenseReader();
    }

    /**
     * Switches back from the fake reader if ignoreRefresh(true) was used, then resets the real
     * reader's state.
     */
    private void resetRemoteLicenseReader() {
        this.remoteLicenseReader = validRemoteLicenseReader;
        this.remoteLicenseReader.reset();
    }

    /**
     * The order only affects licensePaths and which location ends up as lastLicensePath; nothing
     * is verified here, so fetch() is needed afterwards.
     */
    public void read() {
        readSystemProperty();
        readEnvironmentVariable();
        readBuiltIn();
        readUserHome();
    }

    /**
     * Stores the filter for later verifyCXLContents calls and passes it to the current remote
     * reader only; a reader switched in later by ignoreRefresh is not given it here.
     */
    void setLicenseContextFilterInformation(SoftwareDescriptor contextFilter) {
        this.licenseContextFilter = contextFilter;
        this.remoteLicenseReader.setLicenseContext(licenseContextFilter);
    }

    /**
     * Verifies all collected license file contents, then adds the available remote licenses.
     * If any content fails verification, the last {@link LicenseProcessingException}
     * is thrown after all contents were processed.
     */
    public void fetch() throws LicenseProcessingException {
        // Contents that verify still add their licenses when another content fails; since the set
        // has no fixed order, which failure ends up rethrown is not fixed either.
        LicenseProcessingException exception = null;
        for (LicenseFileContent license : cxlFileContents) {
            try {
                verifyCXLContents(license, licenses);
            } catch (LicenseProcessingException lpe) {
                //will rethrow it later
                exception = lpe;
            }
        }
        // Remote licenses are merged only when every local content verified.
        if (exception != null) {
            throw exception;
        }
        fetchRemoteLicenses();
    }

    /**
     * Skips licenses already present by equals, so repeated fetch() calls do not duplicate remote
     * entries.
     */
    private void fetchRemoteLicenses() {
        if (remoteLicenseReader != null) {
            remoteLicenseReader.getAvailableLicenses()
                    .stream()
                    .filter(lic -> !licenses.contains(lic))
                    .forEach(licenses::add);
        }
    }

    /**
     * Inline text is marked urlPath true, so its licenses face the Server Use restriction check in
     * verifyCXLContents, and it carries no path for error messages.
     */
    public synchronized void setLicense(String licenseContent) {
        cxlFileContents.add(new LicenseFileContent(licenseContent, true, null));
    }

    /**
     * Reads one file, resource or URL into cxlFileContents at once but leaves verification to
     * fetch(). The path is recorded before reading, so it stays in licensePaths even on failure.
     * Code 3 signals that nothing could be opened, and code 2 a read failure.
     */
    synchronized void setLicenseFile(String licensePath) throws LicenseProcessingException {
        setLastLicensePath(licensePath);
        installLogger.config(() -> "Setting license file: " + licensePath);
        LicenseInputStream is = getInputStream(licensePath);
        if (is == null) {
            installLogger.warning(() -> "License file not found: " + licensePath);
            throw new LicenseProcessingException(3, null, licensePath);
        }
        try {
            addLicenseFileContentAndClose(is.inputStream(), is.urlPath(), cxlFileContents, licensePath);
        } catch (java.io.IOException ioex) {
            installLogger.log(Level.INFO, ioex, () -> "Problem reading license file: " + licensePath);
            installLogger.throwing(this.getClass().getName(), "setLicenseFile", ioex);
            throw new LicenseProcessingException(2, ioex, licensePath);
        }
    }

    /**
     * Reads and verifies one location using fresh local collections, so the reader's own contents
     * and licenses are untouched, though the context filter still applies; a location that cannot
     * be opened yields an empty list, and read or verification problems become code 2.
     */
    public synchronized ArrayList<License> readLicensesFromFile(String path) throws LicenseProcessingException {
        Set<LicenseFileContent> contents = new HashSet<>();
        ArrayList<License> licenses = new ArrayList<>();
        LicenseInputStream is = getInputStream(path);
        if (is == null) {
            return licenses;
        }
        try {
            addLicenseFileContentAndClose(is.inputStream(), is.urlPath(), contents, path);
            for (LicenseFileContent license : contents) {
                verifyCXLContents(license, licenses);
            }
            return licenses;
        } catch (Exception e) {
            installLogger.log(Level.INFO, e, () -> "Problem reading license file: " + path);
            installLogger.throwing(this.getClass().getName(), "readLicensesFromFile", e);
            throw new LicenseProcessingException(2, e, path);
        }
    }

    /**
     * Used both for real reads and for the default token; the latest call always sets
     * lastLicensePath, even when the path was already listed.
     */
    private void addLicensePath(String path) {
        if (!licensePaths.contains(path)) {
            licensePaths.add(path);
        }
        lastLicensePath = path;
        installLogger.config(() -> "Full license path is set to: " + licensePaths);
    }

    public void setLastLicensePath(String path) {
        addLicensePath(path);
    }

    /**
     * With a license key configured the answer is the server setting instead of file locations;
     * otherwise paths [default, /opt/a.cxl] give "default;/opt/a.cxl".
     */
    public String getFullLicensePath() {
        String licenseKey = LicenseManagerProperties.getInstance().getLicenseKey();
        if (licenseKey != null) {
            return LicenseManagerProperties.getInstance().getServer();
        }
        return String.join(";", licensePaths);
    }

    public String getLastLicensePath() {
        return lastLicensePath;
    }

    /**
     * Asks the remote reader on every call, so results follow whichever reader is current;
     * distinct uses License equality to drop entries present in both lists.
     */
    private Stream<License> getAllLicenses() {
        return Stream.of(licenses, remoteLicenseReader.getAvailableLicenses())
                .flatMap(Collection::stream)
                .distinct();
    }

    /**
     * @return Returns a filtered (and cloned) list of the registered licenses
     */
    public synchronized List<License> getLicensesFor(String product, String term) {
        // A null product or term matches everything; each match is cloned, and toList returns an
        // unmodifiable list.
        return getAllLicenses()
                .filter(l -> licenseMatchesProduct(l, product))
                .filter(l -> licenseMatchesTerm(l, term))
                .map(License::clone)
                .toList();
    }

    private static boolean licenseMatchesProduct(License license, String product) {
        // Case is ignored, so "Studio" matches "studio"; a license with no software name matches
        // only when product is null.
        return product == null || product.equalsIgnoreCase(license.getSoftware());
    }

    private static boolean licenseMatchesTerm(License license, String term) {
        return term == null || term.equalsIgnoreCase(license.getLicenseTerm());
    }

    /**
     * Switches between the fake and the real remote license reader.
     */
    synchronized void ignoreRefresh(boolean ignore) {
        // Unlike resetRemoteLicenseReader, this swap calls reset on neither reader.
        this.remoteLicenseReader = ignore ? fakeRemoteLicenseReader : validRemoteLicenseReader;
    }

    /**
     * A SecurityException thrown while readPaths works through the listed locations is recorded as
     * a permission problem instead of propagating, so read() continues with the next source.
     */
    private void readSystemProperty() {
        String licPath = getURLSystemProperty();
        installLogger.config(() -> "Searching for license file given with " + JAVA_PROPERTY_PATH + " Java system property: " + licPath);
        try {
            if (licPath != null) {
                installLogger.config(() -> "Location of license file specified as system property: " + licPath);
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading Java system property is not allowed: " + licPath);
            installLogger.log(Level.INFO, se, () -> "Reading Java system property is not allowed: {0}" + licPath);
        }
    }

    String getURLSystemProperty() {
        return System.getProperty(JAVA_PROPERTY_PATH);
    }

    String getURLEnvironmentVariable() {
        return System.getenv(ENVIRONMENT_VARIABLE_PATH);
    }

    private void readPaths(String pathString) {
        // For "default;/opt/x.cxl" the default token is recorded without reading, then /opt/x.cxl
        // is tried as a URL and as a file; a location that cannot be opened or read is logged and
        // skipped.
        String[] paths = pathString.split(";");
        for (String path : paths) {
            if (DEFAULT_PATH.equals(path)) {
                addLicensePath(path);
            } else {
                // This lookup tries a URL first and a file second; unlike getInputStream it never
                // looks on the classpath.
                LicenseInputStream is = getInputStreamFromVariable(path);
                if (is != null) {
                    try {
                        addLicenseFileContentAndClose(is.inputStream(), is.urlPath(), cxlFileContents, path);
                        // Recorded only after a successful read; getInputStreamFromVariable may
                        // already have recorded the canonical form, so both spellings can appear,
                        // with this raw one last.
                        addLicensePath(path);
                        installLogger.config(() -> "Reading license file from: " + path);
                    } catch (IOException e) {
                        installLogger.warning(() -> "Reading file given as Java system property failed:" + path);
                    }
                }
            }
        }
    }

    /**
     * Runs after the system property, so its locations follow in licensePaths; a SecurityException
     * from readPaths is recorded as in readSystemProperty.
     */
    private void readEnvironmentVariable() {
        installLogger.config(() -> "Searching for license file given with environment variable: " + ENVIRONMENT_VARIABLE_PATH);
        String licPath = getURLEnvironmentVariable();
        try {
            if (licPath != null) {
                installLogger.config(() -> "Location of license file specified as system property. " + ENVIRONMENT_VARIABLE_PATH + " is " + licPath);
                readPaths(licPath);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading environment variable is not allowed: " + licPath);
            installLogger.log(Level.INFO, se, () -> "Reading environment variable is not allowed: " + licPath);
        }
    }

    //Reading internal license
    private void readBuiltIn() {
        // The absolute resource name is resolved through LicenseHandler's class; a missing
        // resource is skipped quietly. The content is marked urlPath false, so the Server Use
        // check does not apply, and the path is not added to licensePaths.
        try {
            String path = "/beldetia/license.cxl";
            InputStream is = LicenseHandler.class.getResourceAsStream(path);
            if (is != null) {
                installLogger.fine(() -> "Reading built-in license.cxl");
                addLicenseFileContentAndClose(is, false, cxlFileContents, path);
            }
        } catch (IOException e) {
            installLogger.log(Level.INFO, "Reading built-in license.cxl is failed", e);
        }
    }

    public String getDefaultLicensePath() {
        return getDefaultLicenseFile().getPath();
    }

    /**
     * Points into the dot directory from DotfileUtil; the file need not exist.
     */
    public File getDefaultLicenseFile() {
        return new File(DotfileUtil.getDotDir(), DEFAULT_LICENSE_FILE);
    }

    public File getDefaultLicensesFolder() {
        return new File(DotfileUtil.getDotDir(), DEFAULT_LICENSE_DIRECTORY);
    }

    /**
     * Reads the single default file, then the .cxl files in the licenses folder; a missing default
     * file is only logged by readLicenseFile. The messages use lastLicensePath, so they name the
     * last location recorded before the SecurityException.
     */
    private void readUserHome() {
        try {
            readLicenseFile(getDefaultLicensePath());
            File licenseDir = getDefaultLicensesFolder();
            if (licenseDir.exists() && licenseDir.isDirectory()) {
                readCxlFilesFromLicenseDirectory(licenseDir);
            }
        } catch (SecurityException se) {
            LicenseExceptionHandler.getInstance().addPermissionProblem("Reading license." + LICENSE_FILE_EXTENSION + " file from user home is not allowed: " + lastLicensePath);
            installLogger.log(Level.INFO, se, () -> "Reading license." + LICENSE_FILE_EXTENSION + " file from user home is not allowed: " + lastLicensePath);
        }
    }

    private void readCxlFilesFromLicenseDirectory(File directory) {
        // The extension check is case-sensitive, so names ending in .CXL are skipped, and only
        // direct entries of the folder are considered.
        for (File license : directory.listFiles()) {
            if (LICENSE_FILE_EXTENSION.equals(getExtension(license.getPath()))) {
                readLicenseFile(license.getPath());
            }
        }
    }

    private static String getExtension(String fileName) {
        // Takes the text after the last dot: "/home/u/licenses/a.cxl" gives "cxl", and a name with
        // no dot gives "".
        int index = fileName.lastIndexOf('.');
        return (index == -1) ? "" : fileName.substring(index + 1);
    }

    private void readLicenseFile(String path) {
        try {
            // The path is recorded only after the stream opens; a missing file throws
            // FileNotFoundException, an IOException caught below and logged at config level.
            InputStream is = new FileInputStream(path);
            addLicensePath(path);
            addLicenseFileContentAndClose(is, false, cxlFileContents, path);
            installLogger.config(() -> "Reading license file from user home: " + path);
        } catch (IOException e) {
            installLogger.config(() -> "Reading license file from user home failed: " + path);
        }
    }

    /**
     * Each line is rejoined with "\n", so CRLF and LF files give the same text, ending in a
     * newline when not empty. The try block closes the stream even when reading fails, and nothing
     * is added then.
     */
    private static void addLicenseFileContentAndClose(InputStream is, boolean urlPath, Set<LicenseFileContent> licenseFileContents, String path) throws IOException {
        // Set before any input is consumed, so the flag is true even when this read then fails.
        LicenseExceptionHandler.getInstance().setLicenseRead(true);
        StringBuilder fileContent = new StringBuilder();
        String line;
        try (InputStream stream = is;
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            while ((line = br.readLine()) != null) {
                fileContent.append(line).append("\n");
            }
            LicenseFileContent lfc = new LicenseFileContent(fileContent.toString(), urlPath, path);
            licenseFileContents.add(lfc);
        }
    }

    /**
     * Get an InputStream for the given path, trying it as a file first, then as a
     * class path resource and finally as a URL.
     */
    private LicenseInputStream getInputStream(String path) {
        // Files get urlPath false while resources and URLs get true, which later decides whether
        // the Server Use restriction is enforced. Returns null when a SecurityException occurs or
        // no URL stream opens.
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            installLogger.fine(() -> "Creating FileInputStream from " + path);
            return new LicenseInputStream(fis, false);
        } catch (FileNotFoundException fnf) {
            InputStream is = LicenseHandler.class.getResourceAsStream(path);
            if (is != null) {
                installLogger.fine(() -> "Creating ResourceStream from " + path);
                return new LicenseInputStream(is, true);
            } else {
                installLogger.fine(() -> "Creating URLStream from " + path);
                return getURLStream(path);
            }
        } catch (SecurityException se) {
            installLogger.log(Level.INFO, se, () -> "SecurityException occurred during get input stream by path: " + path);
            return null;
        }
    }

    /**
     * Get an InputStream from a String computed from BELDETIA_LICENSE_URL and/or beldetia.license.url variables.
     * The last known license path will be the normalized path generated from the input string
     */
    private LicenseInputStream getInputStreamFromVariable(String licPath) {
        // A string that is not a valid URL or cannot be opened falls back to a local file; its
        // canonical form is recorded in licensePaths even if that file then fails to open.
        LicenseInputStream is = getURLStream(licPath);
        if (is != null) {
            return is;
        }
        try {
            String path = getCanonicalPath(licPath);
            installLogger.config(() -> "Using path: " + path);
            return new LicenseInputStream(new FileInputStream(path), false);
        } catch (FileNotFoundException fne) {
            installLogger.config(() -> "FileInputStream could not created from " + licPath);
            return null;
        }
    }

    /**
     * Resolves relative segments against the working directory, so "lic/../a.cxl" becomes an
     * absolute path ending in a.cxl; on IOException the input is returned unchanged and not
     * recorded.
     */
    private String getCanonicalPath(String licPath) {
        try {
            String canonicalPath = new File(licPath).getCanonicalPath();
            addLicensePath(canonicalPath);
            return canonicalPath;
        } catch (IOException e) {
            installLogger.config(() -> "Can not get canonical path of " + licPath);
            return licPath;
        }
    }

    /**
     * Any exception, such as a malformed URL or a failed connection, is logged at config level and
     * mapped to null so callers can move on to another source.
     */
    private LicenseInputStream getURLStream(String path) {
        try {
            URL url = new URL(path);
            return new LicenseInputStream(url.openConnection().getInputStream(), true);
        } catch (Exception ex) {
            installLogger.log(Level.CONFIG, ex, () -> "URL stream could not be created from " + path);
            return null;
        }
    }

    /**
     * Synchronized because the verifier is created on first use and reused afterwards. Failure
     * codes: 4 when the required cryptography algorithm is missing, 1 for other verification
     * errors; a LicenseProcessingException from the verifier passes through unchanged.
     */
    private synchronized void verifyCXLContents(LicenseFileContent licenseFileContent, List<License> licenses) throws LicenseProcessingException {
        InputStream licenseInputStream = new ByteArrayInputStream(licenseFileContent.content().getBytes(StandardCharsets.UTF_8));
        if (this.verifier == null) {
            try {
                this.verifier = new XMLVerifier();
            } catch (NoSuchAlgorithmException e) {
                installLogger.log(Level.INFO, e, () -> "Fatal error - required java cryptography algorithm is not available.");
                throw new LicenseProcessingException(4, e);
            }
        }
        Collection<License> readLicenses;
        try {
            readLicenses = this.verifier.verifyXML(licenseInputStream);
        } catch (LicenseProcessingException e) {
            installLogger.log(Level.INFO, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            installLogger.log(Level.INFO, e, () -> "Problem reading license file: " + licenseFileContent.path());
            throw new LicenseProcessingException(1, e, licenseFileContent.path());
        }
        for (License lic : readLicenses) {
            // A license is kept only when it is new and the context filter accepts it. Any with a
            // Server Use "Not Allowed" restriction is also dropped when it came from a classpath
            // resource, URL or inline text, but accepted from a local file.
            if (!licenses.contains(lic) && contextAllowsLicense(lic) && !(licenseFileContent.urlPath() && "Not Allowed".equals(lic.getRestriction("Server Use")))) {
                licenses.add(lic);
            }
        }
    }

    private boolean contextAllowsLicense(License license) {
        return this.licenseContextFilter == null || licenseContextFilter.accepts(license);
    }

    /**
     * Lists local and remote licenses one per line using License.toString; with none it returns an
     * empty string.
     */
    public synchronized String report() {
        StringBuilder sb = new StringBuilder();
        getInstance().getAllLicenses()
                .forEach(lic -> appendWithNewLine(sb, lic));
        return sb.toString();
    }

    /**
     * @return Returns the registered licenses generating report in text format
     */
    public synchronized String report(String product, String term) {
        StringBuilder sb = new StringBuilder();
        getInstance().getAllLicenses()
                .filter(l -> licenseMatchesProduct(l, product))
                .filter(l -> licenseMatchesTerm(l, term))
                .forEach(lic -> appendWithNewLine(sb, lic));
        // An empty result is replaced by a fixed message, so callers always get text.
        if (sb.isEmpty()) {
            sb.append("License is not found with the given condition.");
        }
        return sb.toString();
    }

    /**
     * The expired flag is tested per product rather than per license: a stale license for a
     * product that also has a valid one is listed only when expired is false.
     */
    public synchronized String report(String product, String term, boolean expired) {
        StringBuilder sb = new StringBuilder();
        getAllLicenses()
                .filter(l -> licenseMatchesProduct(l, product))
                .filter(l -> licenseMatchesTerm(l, term))
                .filter(l -> isExpired(l.getSoftware()) == expired)
                .forEach(lic -> appendWithNewLine(sb, lic));
        if (sb.isEmpty()) {
            sb.append("License is not found with the given condition.");
        }
        return sb.toString();
    }

    private static void appendWithNewLine(StringBuilder sb, License lic) {
        sb.append(lic).append("\n");
    }

    /**
     * True only when at least one unexpired license for the product exists and every unexpired one
     * is about to expire; one expiring soon plus one long-valid gives false, as does having no
     * unexpired license. Only local licenses are examined.
     */
    public synchronized boolean isAboutToExpire(String product) {
        boolean expires = false;
        for (License lic : licenses) {
            if (lic.getSoftware().equalsIgnoreCase(product) && !lic.isExpired()) {
                if (lic.isAboutToExpire()) {
                    expires = true;
                } else {
                    return false;
                }
            }
        }
        return expires;
    }

    /**
     * True when no local license for the product is unexpired, including when the product has no
     * license at all.
     */
    public synchronized boolean isExpired(String product) {
        for (License lic : licenses) {
            if (lic.getSoftware().equalsIgnoreCase(product) && !lic.isExpired()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hash uses content and urlPath only, while equality is the record's default over all
     * three components, so two texts form one set entry only when their paths also match.
     */
    private record LicenseFileContent(String content, boolean urlPath, String path) {
        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            result = 31 * result + (urlPath ? 1 : 0);
            return result;
        }
    }

    /**
     * Pairs an opened stream with the flag marking it as coming from a classpath resource or URL
     * rather than a local file.
     */
    private record LicenseInputStream(InputStream inputStream, boolean urlPath) {
    }
}
