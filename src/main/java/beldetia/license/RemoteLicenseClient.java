/*
 * HTTP client for the configured license server, built on BaseRemoteClient with a 10-second
 * default timeout. getAvailableLicenses sends a GET to the licenses path with the license key and
 * hardware id as query parameters. It returns the body on HTTP 200, and an empty string for a null
 * key, another status, an I/O failure or an interrupt. checkConnection sends a GET to /check and
 * returns normally only on 200 or after an interrupt; any other outcome throws an unchecked
 * exception.
 */
package beldetia.license;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for the remote license service endpoint to fetch XML.
 * Communication with the server is done with {@link HttpClient} from {@link java.net.http}
 * package. After building the {@link HttpRequest} this class expects a valid
 * xml file to be the body of the {@link HttpResponse}.
 * This client is initialized with default timeout.
 */
public class RemoteLicenseClient extends BaseRemoteClient {

    private static final String LICENSE_KEY_PARAM_NAME = "licenseKey";
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    private static final String GET_AVAILABLE_LICENSES_PATH = "/api/v2313/licenses";
    /**
     * Passed to the base constructor as the timeout value.
     */
    private static final int DEFAULT_CLIENT_TIMEOUT_SEC = 10;

    public RemoteLicenseClient(String server) {
        super(server, DEFAULT_CLIENT_TIMEOUT_SEC);
    }

    /**
     * The empty-string result signals "nothing available"; RemoteLicenseReaderImpl treats a blank
     * reply as no licenses and falls back to its cache.
     */
    String getAvailableLicenses(String licenseKey) throws MalformedURLException, URISyntaxException {
        try {
            if (licenseKey == null) {
                installLogger.log(Level.INFO, "Cannot get available licenses from remote server because license key is null!");
                return "";
            }
            // The hardware id comes from TelemetryUtil's second id variant, added beside the
            // license key as a query parameter.
            URI uri = new SimpleUriBuilder(server)
                    .setPath(GET_AVAILABLE_LICENSES_PATH)
                    .addParameter(LICENSE_KEY_PARAM_NAME, licenseKey)
                    .addParameter("hardwareId", TelemetryUtil.getHardwareIdV2())
                    .build();
            HttpRequest request = buildGetXmlRequest(uri);
            HttpClient client = createClient();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return response.body();
            }
            // Non-200 replies are logged with the status and fall through to the empty-string
            // return.
            installLogger.log(Level.INFO, () -> "Failed to retrieve available licenses from the server: " + server + " Status code: " + response.statusCode());
        } catch (MalformedURLException | URISyntaxException e) {
            // URI build errors are rethrown as an unchecked IllegalStateException, so the declared
            // checked exceptions are never thrown as such.
            throw new IllegalStateException("Badly configured uri, Cannot get available licenses from server.");
        } catch (IOException e) {
            installLogger.log(Level.INFO, e, () -> "Failed to retrieve available licenses from the server: " + server);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's flag, so it is set again before
            // logging for callers further up.
            Thread.currentThread().interrupt(); // to keep interrupted state
            installLogger.log(Level.INFO, e, () -> "Get available licenses from remote server wa interrupted.");
        }
        return "";
    }

    /**
     * Returns quietly on success; a non-200 status throws RuntimeException, an I/O error throws
     * IllegalArgumentException, and a URI error throws IllegalStateException.
     */
    public void checkConnection(String licenseKey){
        try {
            URI uri = new SimpleUriBuilder(server)
                    .setPath("/check")
                    .addParameter(LICENSE_KEY_PARAM_NAME, licenseKey)
                    .build();
            HttpRequest request = buildGetXmlRequest(uri);
            HttpClient client = createClient();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                // This exception is not among the caught types below, so it propagates to the
                // caller unchanged.
                throw new RuntimeException("Connection failed. Server: " + server + " Status code: " + response.statusCode());
            }
        } catch (MalformedURLException | URISyntaxException e) {
            throw new IllegalStateException("Badly configured uri, Cannot check connection.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // to keep interrupted state
            installLogger.log(Level.INFO, e, () -> "Checking connection with server was interrupted");
        } catch (IOException e) {
            installLogger.log(Level.INFO, "Communication error occurred during the connection checking.", e);
            // The I/O cause is logged here and not attached to the thrown exception.
            throw new IllegalArgumentException("Connection failed. Please check your license URL.");
        }
    }

    /**
     * Shared GET request for both endpoints, sent with an XML Content-Type header.
     */
    private HttpRequest buildGetXmlRequest(URI uri) {
        return HttpRequest.newBuilder()
                .uri(uri)
                .setHeader("Content-Type", "application/xml")
                .GET()
                .build();
    }
}
