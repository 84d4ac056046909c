/*
 * Builds the telemetry service from a TelemetryProperties object. The properties are validated
 * first, so a missing server, key provider or session id fails even when telemetry is off. When
 * telemetry is enabled, a RemoteTelemetryClient is built from the session id, server and timeout.
 * That client goes, with the key provider and a new TelemetryExecutors, into an
 * OnlineTelemetryService; otherwise a no-op service is returned.
 */
package beldetia.license;

import java.util.logging.Level;
import java.util.logging.Logger;

class TelemetryServiceFactory {

    private final static Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private TelemetryServiceFactory() {}

    static TelemetryService getTelemetryService(TelemetryProperties properties) {
        telemetryLogger.log(Level.FINER, "Create telemetry service.");
        // Runs before the enabled check, so a null properties object raises
        // IllegalArgumentException rather than a NullPointerException from isTelemetryEnabled.
        validateProperties(properties);
        if (properties.isTelemetryEnabled()) {
            RemoteTelemetryClient remoteTelemetryClient = new RemoteTelemetryClient(properties.getSessionId(),
                    properties.getServer(), properties.getRemoteClientTimeoutSec());
            return new OnlineTelemetryService(properties.getLicenseKeyProvider(), properties.getSessionId(),
                    remoteTelemetryClient, getExecutors());
        } else {
            telemetryLogger.log(Level.FINER, "Telemetry collecting is disabled.");
            return new FakeTelemetryService();
        }
    }

    /**
     * The checks run in a fixed order (properties, server, key provider, session id), and the
     * first missing item decides the message.
     */
    private static void validateProperties(TelemetryProperties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without properties.");
        }
        if (properties.getServer() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without server.");
        }
        if (properties.getLicenseKeyProvider() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without license key provider function.");
        }
        if (properties.getSessionId() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without session id");
        }
    }

    /**
     * Each call creates a fresh executor set, so every online service gets its own.
     */
    private static TelemetryExecutors getExecutors() {
        return new TelemetryExecutors();
    }

    /**
     * Both methods do nothing, so callers can use the returned service the same way whether
     * telemetry is enabled or not.
     */
    public static class FakeTelemetryService implements TelemetryService {
        @Override
        public void startService() {
            // Place for disabled telemetry.
        }

        @Override
        public void registerLicenseUsageData(String product, boolean success) {
            // Place for disabled telemetry.
        }
    }

}
