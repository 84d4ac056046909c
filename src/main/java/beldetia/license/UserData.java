/*
 * Snapshot of the local license environment, gathered by collect. It records the user name, dot
 * directory, license URL settings from the environment and system properties, license server and
 * key, candidate license files, hardware and host details, software descriptor and version.
 * collect stores the environment variable, system property and dot directory before
 * collectLicenseFiles runs, because that step reads them. Candidate files come from
 * semicolon-separated lists and from a directory scan; the getters return the stored values.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

class UserData {

    public List<String> getLicenseFiles() {
        return licenseFiles;
    }

    public String getJavaProperty() {
        return javaProperty;
    }

    public String getEnvVariable() {
        return envVariable;
    }

    public File getLicenseLogFile() {
        return licenseLogFile;
    }

    public File getCxnHome() {
        return cxnHome;
    }

    public String getUserName() {
        return userName;
    }

    public HardwareDescriptor getHardware() {
        return hardware;
    }

    public String getHostName() {
        return hostName;
    }

    public String getCclVersion() {
        return cclVersion;
    }

    public String getServerUrlEnvVariable() {
        return serverUrlEnvVariable;
    }

    public String getLicenseKeyEnvVariable() {
        return licenseKeyEnvVariable;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public SoftwareDescriptor getSoftware() {
        return software;
    }

    private HardwareDescriptor hardware;
    private String hostName;
    private SoftwareDescriptor software;
    private String cclVersion;
    private String userName;
    private File cxnHome;
    private String javaProperty;
    private String envVariable;
    private String serverUrlEnvVariable;
    private String licenseKeyEnvVariable;
    private String serverUrl;
    private String licenseKey;
    private File licenseLogFile;
    private final List<String> licenseFiles = new LinkedList<>();

    /**
     * collect builds the populated instance; an instance made with this constructor alone has
     * every field null and an empty file list.
     */
    protected UserData() {}

    static UserData collect(Supplier<String> licenseKeySupplier) {

        Map<String, String> environment = System.getenv();

        UserData userData = new UserData();
        userData.userName = System.getProperty("user.name");
        userData.cxnHome = DotfileUtil.getDotDir();
        userData.envVariable = environment.get("BELDETIA_LICENSE_URL");
        userData.javaProperty = System.getProperty("beldetia.license.url");
        userData.serverUrlEnvVariable = environment.get("BELDETIA_LICENSE_SERVER_URL");
        userData.licenseKeyEnvVariable = environment.get("BELDETIA_LICENSE_SERVER_KEY");
        userData.serverUrl = LicenseManagerProperties.getInstance().getServer();
        // An explicit supplier takes precedence; without one the key comes from
        // LicenseManagerProperties.
        userData.licenseKey = licenseKeySupplier != null ? licenseKeySupplier.get() :
                LicenseManagerProperties.getInstance().getLicenseKey();
        userData.licenseLogFile = new File(DotfileUtil.getDotDir().getAbsolutePath() + File.separator + "lic.log");
        // Must follow the assignments of envVariable, javaProperty and cxnHome, which it reads.
        userData.collectLicenseFiles();
        userData.hardware = TelemetryUtil.getHardwareDescriptor();
        userData.hostName = TelemetryUtil.getHostName();
        userData.software = LicenseHandler.getInstance().getSoftwareDescriptor();
        userData.cclVersion = VersionInfo.getVersion();
        return userData;
    }

    private void collectLicenseFiles() {
        // The resulting list order is: entries from the environment variable, then from the system
        // property, then files found on disk.
        getFilesFrom(envVariable);
        getFilesFrom(javaProperty);
        readLicenseFilesFromDir(cxnHome);
    }

    private void getFilesFrom(String fileList) {
        // Example: a.cxl;b.cxl;a.cxl adds a.cxl and b.cxl once each, and null or empty input adds
        // nothing; names already taken from the environment variable are skipped when the property
        // repeats them.
        if (fileList != null && fileList.length() > 0) {
            String[] fileStr = fileList.split(";");
            for (String s : fileStr) {
                if (!licenseFiles.contains(s)) {
                    licenseFiles.add(s);
                }
            }
        }
    }

    private void readLicenseFilesFromDir(File dir) {
        // A null directory is skipped, and listFiles returns null for a path that is not a
        // readable directory, which is skipped as well.
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                readLicenseFromFile(file);
            }
        }
    }

    private void readLicenseFromFile(File file) {
        // Keeps files ending in .cxl and descends only into directories named licenses, at any
        // depth, since the same rule applies inside each one; files found here skip the duplicate
        // check used for the list inputs.
        if (file.isFile()) {
            if (file.getName().endsWith(".cxl")) {
                licenseFiles.add(file.getAbsolutePath());
            }
        } else {
            if (file.isDirectory() && file.getName().equals("licenses")) {
                readLicenseFilesFromDir(file);
            }
        }
    }
}
