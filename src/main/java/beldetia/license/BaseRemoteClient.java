/*
 * Base for clients that talk to a remote server. It stores the server address and a connect
 * timeout in seconds, and rejects a null server when constructed. Subclasses call createClient to
 * get a java.net.http HttpClient. That client uses the JVM default proxy selector when one is
 * installed, or otherwise a selector that always connects directly, and it follows redirects
 * except from HTTPS to HTTP.
 */
package beldetia.license;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class BaseRemoteClient {
    private static final Logger generalLogger = Logger.getLogger("cxl.license.general");

    protected final String server;
    private final int clientTimeoutSec;

    BaseRemoteClient(String server, int clientTimeoutSec) {
        this.server = server;
        this.clientTimeoutSec = clientTimeoutSec;
        // Runs after both fields are assigned, so the check sees the stored server value.
        checkArguments();
    }

    private void checkArguments() {
        if (this.server == null) {
            throw new IllegalArgumentException("Invalid arguments. Server can not be null.");
        }
    }

    protected HttpClient createClient() {
        ProxySelector proxySelector = ProxySelector.getDefault() == null ? new NoProxySelector() :
                ProxySelector.getDefault();
        // A new client is built on each call; a clientTimeoutSec of zero or less makes
        // connectTimeout throw IllegalArgumentException here, not in the constructor.
        return HttpClient.newBuilder()
                .proxy(proxySelector)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(this.clientTimeoutSec))
                .build();
    }

    private static class NoProxySelector extends ProxySelector {

        @Override
        public List<Proxy> select(URI uri) {
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // A failure is only logged at INFO; no other proxy or retry is tried.
            generalLogger.log(Level.INFO, ioe, () -> "Connection failed with NoProxySelector. Uri: " + uri + " " +
                    "socket address: " + sa);
        }
    }
}
