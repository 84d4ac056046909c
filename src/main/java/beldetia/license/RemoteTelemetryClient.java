/*
 * Posts JSON telemetry to a server over HTTP. sendUserData and sendLicenseUsage each pick a
 * sub-path under /telemetry and hand off to sendSingleData. sendSingleData logs the call and turns
 * every outcome into a status-code result, so no exception thrown while sending escapes to the
 * caller. sendDataToServer builds the URI with the session id as a query parameter, wraps the JSON
 * in a UTF-8 POST request and sends it synchronously through the client returned by createClient.
 */
package beldetia.license;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class RemoteTelemetryClient extends BaseRemoteClient implements TelemetryClient {

    /**
     * TelemetryExecutors uses the same logger name, so both share one logger; the message
     * suppliers below are only evaluated when FINE or FINER is enabled, so large JSON bodies are
     * not turned into strings otherwise.
     */
    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private static final String BASE_TELEMETRY_PATH = "/telemetry";

    private static final String USER_DATA_PATH = "/user-data";
    private static final String LICENSE_USAGE_PATH = "/license-usage";

    /**
     * Sent as the sessionId query parameter of every request; when it is null the parameter is
     * left out.
     */
    private final String sessionId;

    /**
     * @param sessionId            unique id for this session
     * @param server               telemetry server
     * @param clientTimeoutSec     timeout for rest client
     */
    RemoteTelemetryClient(String sessionId,
                          String server,
                          int clientTimeoutSec) {
        super(server, clientTimeoutSec);
        this.sessionId = sessionId;
    }

    /**
     * Sends local and current user data to server
     *
     * @param data user data
     * @return string result
     */
    @Override
    public RemoteTelemetryClientResult<String> sendUserData(JSONObject data) {
        return sendSingleData(data, USER_DATA_PATH);
    }

    /**
     * Sends license usage data to server
     *
     * @param data license usage data
     * @return string result
     */
    @Override
    public RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject data) {
        return sendSingleData(data, LICENSE_USAGE_PATH);
    }

    /**
     * Returns the status with an empty body string only for exactly 200; any other code, 201 or
     * 204 included, gives that status with null; when sending throws, including an
     * IllegalArgumentException from getUri for a malformed server, the result is -1 with null.
     */
    private RemoteTelemetryClientResult<String> sendSingleData(JSONObject data, String path) {
        try {
            telemetryLogger.log(Level.FINER, () -> "Send to: " + path + " telemetry data: " + data.toString());
            HttpResponse<String> response = sendDataToServer(data, path, this.sessionId);
            if (response.statusCode() == 200) {
                telemetryLogger.log(Level.FINER, () -> "Successfully sent telemetry data to " + path + ", data: " + data.toString());
                return new RemoteTelemetryClientResult<>(response.statusCode(), "");
            }
            telemetryLogger.log(Level.FINE, () -> "Cannot send telemetry data. Status code: " + response.statusCode());
            return new RemoteTelemetryClientResult<>(response.statusCode(), null);
        } catch (IOException ioe) {
            telemetryLogger.log(Level.FINE, ioe, () -> "Cannot send telemetry.");
            return new RemoteTelemetryClientResult<>(-1, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so the calling thread, such as an executor worker, still sees the interruption.
            Thread.currentThread().interrupt();
            telemetryLogger.log(Level.FINE, e, () -> "Sending telemetry data was interrupted.");
            return new RemoteTelemetryClientResult<>(-1, null);
        } catch (Exception e) {
            telemetryLogger.log(Level.FINE, e, () -> "Cannot send single telemetry data.");
            return new RemoteTelemetryClientResult<>(-1, null);
        }
    }

    private HttpResponse<String> sendDataToServer(JSONObject data,
                                                  String path,
                                                  String sessionId)
            throws IOException, InterruptedException {
        // The endpoint is /telemetry followed by the sub-path, for example /telemetry/user-data,
        // with sessionId=<id> added as the query string.
        URI uri = getUri(BASE_TELEMETRY_PATH + path, sessionId);
        HttpRequest request = buildPostJsonRequest(uri, data);
        HttpClient client = createClient();
        // Blocks the calling thread until the full response body has been read as UTF-8 or the
        // send fails.
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Only the protocol, host and port of server are used, as SimpleUriBuilder builds it; a server
     * string that is not a valid URL, or a path the URI constructor rejects, is rethrown as
     * IllegalArgumentException, which sendSingleData catches.
     */
    private URI getUri(String endpoint, String sessionId) {
        try {
            SimpleUriBuilder uriBuilder = new SimpleUriBuilder(server)
                    .setPath(endpoint);
            if (sessionId != null) {
                uriBuilder.addParameter("sessionId", sessionId);
            }
            return uriBuilder.build();
        } catch (URISyntaxException | MalformedURLException e) {
            throw new IllegalArgumentException(
                    "Invalid arguments. Can not build URI with endpoint: " + endpoint + " , sessionId: " + sessionId);
        }
    }

    /**
     * The JSON is serialized once with toString and sent as a UTF-8 body under a JSON content
     * type.
     */
    private HttpRequest buildPostJsonRequest(URI uri,
                                             JSONObject postObject) {
        return HttpRequest.newBuilder()
                .uri(uri)
                .setHeader("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(postObject.toString(), StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Result holder for {@code RemoteTelemetryClient}. Can be used to get the status code
     */
    public static class RemoteTelemetryClientResult<T> {
        /**
         * Only the status code is kept: an HTTP code from the server, or -1 when no response was
         * obtained.
         */
        private final int statusCode;

        public RemoteTelemetryClientResult(int statusCode,
                                           T responseObject) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
