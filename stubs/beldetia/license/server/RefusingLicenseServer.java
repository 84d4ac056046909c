// Stand-in for the licence server that BELDETIA_LICENSE_SERVER_URL names (remote licences and
// telemetry). It refuses every licence request (403) and accepts telemetry posts (200), keeping
// them for the tests. It listens on a free loopback port.
package beldetia.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Licence server that always refuses and stores the telemetry it receives.
 */
public final class RefusingLicenseServer implements AutoCloseable {

    /**
     * One received request.
     */
    public record Request(String path, String query, String body) {
    }

    private static final String LOOPBACK = "127.0.0.1";

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public RefusingLicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Returns the base URL of the server.
     *
     * @return the base URL to put into BELDETIA_LICENSE_SERVER_URL
     */
    public String getUrl() {
        return "http://" + LOOPBACK + ":" + server.getAddress().getPort();
    }

    /**
     * Returns the requests received.
     *
     * @return the requests received so far, in order
     */
    public List<Request> getRequests() {
        return List.copyOf(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, exchange.getRequestURI().getQuery(), body));
        int status;
        if (path.equals("/api/v2313/licenses") || path.equals("/check")) {
            status = 403;
        } else if ("POST".equals(method)
                && (path.equals("/telemetry/user-data") || path.equals("/telemetry/license-usage"))) {
            status = 200;
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
