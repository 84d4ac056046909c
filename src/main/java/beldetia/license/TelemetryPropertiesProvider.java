/*
 * Supplies telemetry settings: a session id generated once per instance in of, a fixed client
 * timeout, the executor timing constants, and the server, enabled flag and license-key provider
 * passed through unchanged from the wrapped reader. of rejects a null reader, so the delegating
 * getters never dereference null.
 */
package beldetia.license;

import java.util.function.Supplier;

class TelemetryPropertiesProvider implements TelemetryProperties {

    static final int CLIENT_TIMEOUT_SEC = 10;

    /**
     * Read by TelemetryExecutors: license usage is first collected after 100 s and then every 5
     * min; unsent user data is first sent after 50 s and then every 5 min.
     */
    static final int LICENSE_USAGE_COLLECT_PERIOD_MS = 300_000;
    static final int LICENSE_USAGE_COLLECT_INITIAL_DELAY_MS = 100_000;
    static final int USER_DATA_COLLECT_PERIOD_MS = 300_000;
    static final int USER_DATA_COLLECT_INITIAL_DELAY_MS = 50_000;

    private final String sessionId;

    private final TelemetryPropertiesReader telemetryPropertiesReader;

    public static TelemetryPropertiesProvider of(
            TelemetryPropertiesReader telemetryPropertiesReader
    ) {
        if (telemetryPropertiesReader == null) {
            throw new IllegalArgumentException("Telemetry properties reader can not be null.");
        }
        // Each call to of yields a new session id, and every request made through one provider
        // shares it.
        String sessionId = TelemetryUtil.getUUID();
        return new TelemetryPropertiesProvider(sessionId, telemetryPropertiesReader);
    }

    private TelemetryPropertiesProvider(
            String sessionId,
            TelemetryPropertiesReader telemetryPropertiesReader
    ) {
        this.sessionId = sessionId;
        this.telemetryPropertiesReader = telemetryPropertiesReader;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getRemoteClientTimeoutSec() {
        return CLIENT_TIMEOUT_SEC;
    }

    @Override
    public String getServer() {
        return telemetryPropertiesReader.getServer();
    }

    @Override
    public boolean isTelemetryEnabled() {
        return telemetryPropertiesReader.isTelemetryEnabled();
    }

    @Override
    public Supplier<String> getLicenseKeyProvider() {
        return telemetryPropertiesReader.getLicenseKeyProvider();
    }
}
