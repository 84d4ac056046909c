/*
 * Builds a plain-text diagnostic block for license reports from version information, the runtime
 * environment and user data gathered once when the object is created. toString looks up version
 * and system values at call time but takes every user-specific field from the stored UserData
 * snapshot. A long-lived instance can therefore show stale user data next to fresh version and
 * system values.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;

import com.beldetia.version.VersionInfo;

import java.util.List;
import java.util.Locale;

//Collects the user and environment data shown in the license report
public class LicenseReportUserData {
    /**
     * Collected once per instance with a null argument; getUserData and toString reuse this
     * snapshot.
     */
    private final UserData userData = UserData.collect(null);

    public UserData getUserData() {
        return userData;
    }

    // Overriding toString() to create a readable report
    @Override
    public String toString() {
        // Labels are padded to 28 characters so values line up in one column, and blank lines
        // separate the version, user, file, product and host sections.
        StringBuilder sb = new StringBuilder();
        sb.append("Beldetia version number:    ").append(VersionInfo.getDisplayVersion()).append("\n");
        sb.append("Internal version number:    ").append(VersionInfo.getInternalVersionId()).append("\n");
        sb.append("Build date:                 ").append(VersionInfo.getBuildDate()).append("\n");
        sb.append("Operating system:           ").append(BasicEnvironment.getOperatingSystemInfo()).append("\n");
        sb.append("Java:                       ").append(BasicEnvironment.getJavaInfo()).append("\n");
        sb.append("JVM:                        ").append(BasicEnvironment.getJvmInfo()).append("\n");
        sb.append("Locale, encoding:           ").append(Locale.getDefault().toString()).append(", ").append(BasicEnvironment.getEncodingInfo()).append("\n");
        sb.append("\n");
        sb.append("User name:                  ").append(userData.getUserName()).append("\n");
        sb.append("Beldetia home:              ").append(userData.getCxnHome()).append("\n");
        sb.append("Server URL:                 ").append(userData.getServerUrl()).append("\n");
        sb.append("License key:                ").append(userData.getLicenseKey()).append("\n");
        sb.append("Java property:              ").append(userData.getJavaProperty()).append("\n");
        sb.append("Env. variable:              ").append(userData.getEnvVariable()).append("\n");
        sb.append("Server URL env. variable:   ").append(userData.getServerUrlEnvVariable()).append("\n");
        sb.append("License key env. variable:  ").append(userData.getLicenseKeyEnvVariable()).append("\n");
        sb.append("\n");
        sb.append("License files:              ");
        List<String> licenseFiles = userData.getLicenseFiles();
        // The first file shares the label line, and later ones are indented by 28 spaces to stay
        // in the value column; two files give the label line plus one indented line.
        for (int i = 0; i < licenseFiles.size(); i++) {
            if (i > 0) {
                sb.append("                            ");
            }
            sb.append(licenseFiles.get(i)).append("\n");
        }
        // With no files the label still needs its line break, otherwise the log file label would
        // follow on the same line.
        if (licenseFiles.isEmpty()) {
            sb.append("\n");
        }
        sb.append("License log file:           ").append(userData.getLicenseLogFile().getAbsolutePath()).append("\n");
        sb.append("\n");
        sb.append("Product:                    ").append(userData.getSoftware().product()).append("\n");
        sb.append("Vendor:                     ").append(userData.getSoftware().vendor()).append("\n");
        sb.append("Main Class:                 ").append(userData.getSoftware().mainClass()).append("\n");
        sb.append("Class Path files:           ").append(userData.getSoftware().classPath()).append("\n");
        sb.append("\n");
        sb.append("Host Name:                  ").append(userData.getHostName()).append("\n");
        // The old ID comes from TelemetryUtil and the new one from the collected hardware data, so
        // both forms appear side by side.
        sb.append("Old Hardware ID:            ").append(TelemetryUtil.getHardwareIdV1()).append("\n");
        sb.append("New Hardware ID:            ").append(userData.getHardware().getHardwareId()).append("\n");
        return sb.toString();
    }
}
