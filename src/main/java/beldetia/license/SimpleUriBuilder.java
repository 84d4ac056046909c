/*
 * Builds a URI from a server URL, keeping only its protocol, host and port, then adds a path and a
 * query made of name=value pairs joined with &.
 */
package beldetia.license;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple utility to build a URI
 */
class SimpleUriBuilder {
    private final String server;
    private String path = "";
    private final List<String> params = new ArrayList<>();

    SimpleUriBuilder(String server) {
        this.server = server;
    }

    public SimpleUriBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public SimpleUriBuilder addParameter(String parameter, String value) {
        params.add(parameter + "=" + value);
        return this;
    }

    /**
     * A port of -1, meaning server names none, is left out; the seven-argument URI constructor
     * percent-encodes illegal characters in path and query, and a non-empty path without a leading
     * slash throws URISyntaxException.
     */
    public URI build() throws URISyntaxException, MalformedURLException {
        URL url = new URL(server);
        return new URI(
                url.getProtocol(), null, url.getHost(), url.getPort(), path,
                params.isEmpty() ? null : String.join("&", params), null);
    }

}
