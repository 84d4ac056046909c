/*
 * Read-only view of the telemetry settings: enable flag, license key supplier and server.
 */
package beldetia.license;

import java.util.function.Supplier;

interface TelemetryPropertiesReader {

    boolean isTelemetryEnabled();
    Supplier<String> getLicenseKeyProvider();
    String getServer();

}
