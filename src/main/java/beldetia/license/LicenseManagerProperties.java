/*
 * Holds license client settings, read once from the environment when getInstance() first loads the
 * holder class. A blank server falls back to a default and a blank key to null; both are trimmed
 * and then fixed. Only the telemetry switch can change later.
 */
package beldetia.license;

import beldetia.common.util.StringTools;

import java.util.function.Supplier;

/**
 * Settings of the license server client: the server URL and the license key, read from the
 * environment, and the telemetry switch. One shared instance is reached through getInstance().
 */
class LicenseManagerProperties implements TelemetryPropertiesReader {
    static final String SERVER_URL_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_URL";
    static final String LICENSE_KEY_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_KEY";
    /**
     * Used when no server is given. It is contacted only when a license key is set.
     */
    private static final String DEFAULT_SERVER = "http://localhost";

    private final String server;
    private final String licenseKey;
    /**
     * volatile so that a change made through setTelemetryEnabled() is seen by other threads;
     * telemetry is on by default.
     */
    private volatile boolean telemetryEnabled = true;

    private LicenseManagerProperties() {
        String url = System.getenv(SERVER_URL_ENVIRONMENT_VARIABLE);
        String key = System.getenv(LICENSE_KEY_ENVIRONMENT_VARIABLE);
        // Surrounding spaces are trimmed, so " abc " is stored as "abc".
        server = StringTools.isBlank(url) ? DEFAULT_SERVER : url.trim();
        licenseKey = StringTools.isBlank(key) ? null : key.trim();
    }

    private static class SingletonHolder {
        private static final LicenseManagerProperties INSTANCE = new LicenseManagerProperties();
    }

    static LicenseManagerProperties getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the license server URL, never null.
     */
    @Override
    public String getServer() {
        return server;
    }

    /**
     * Returns the license key, or null when none is set.
     */
    String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    void setTelemetryEnabled(boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
    }

    @Override
    public Supplier<String> getLicenseKeyProvider() {
        // Returns a method reference, so the key is read each time the supplier is called.
        return this::getLicenseKey;
    }
}
