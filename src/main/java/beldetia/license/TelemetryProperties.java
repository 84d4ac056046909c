/*
 * Adds a session id and a client timeout in seconds to the reader settings.
 */
package beldetia.license;

interface TelemetryProperties extends TelemetryPropertiesReader {

    String getSessionId();

    int getRemoteClientTimeoutSec();

}
