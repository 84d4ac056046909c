// Stand-in for the image-recognition HTTP service that the import option imageImportServiceURL
// names. It takes the multipart/form-data POST of the image import (part "image"), runs the local
// osra program on the picture (osra -ep -f sdf <file>) and answers 200 with its SD file text;
// 400 without an image part, 500 when osra fails. It listens on a free loopback port.
package beldetia.marvin.io.image.importer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Recognition service that runs osra on the posted image.
 */
public final class OsraRecognitionServer implements AutoCloseable {

    private static final String LOOPBACK = "127.0.0.1";

    private final HttpServer server;

    public OsraRecognitionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Returns the URL of the service.
     *
     * @return the URL to give as imageImportServiceURL
     */
    public String getUrl() {
        return "http://" + LOOPBACK + ":" + server.getAddress().getPort() + "/osra";
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] image = imagePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        int status = 400;
        byte[] answer = "no image part\n".getBytes(StandardCharsets.UTF_8);
        if (image != null) {
            Path file = Files.createTempFile("osra-service", ".img");
            try {
                Files.write(file, image);
                Process p = new ProcessBuilder("osra", "-ep", "-f", "sdf", file.toString())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                answer = p.getInputStream().readAllBytes();
                status = p.waitFor() == 0 ? 200 : 500;
            } catch (IOException | InterruptedException e) {
                status = 500;
                answer = ("osra failed: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
            } finally {
                Files.delete(file);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "chemical/x-mdl-sdfile");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Returns the image in a multipart form body.
     *
     * @return the content of the form part named "image", or null
     */
    private static byte[] imagePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : text.split(Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"image\"")) {
                String content = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
