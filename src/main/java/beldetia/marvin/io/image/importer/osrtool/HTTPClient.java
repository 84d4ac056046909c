/*
 * Uploads one stream as the only part of a multipart/form-data POST and returns the response
 * stream. The body is the part header, the raw data and the closing boundary, written in that
 * order to the connection's output stream.
 */
package beldetia.marvin.io.image.importer.osrtool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Posts data as a multipart/form-data request.
 */
class HTTPClient {

    private static final String CRLF = "\r\n";

    private HTTPClient() {
    }

    /**
     * Sends the data as the one part of a multipart/form-data POST.
     *
     * @param conn     the connection, not yet connected
     * @param name     the part name
     * @param data     the part content
     * @param fileName the file name of the part, may be empty
     * @param mimeType the content type of the part, null for application/octet-stream
     * @return the response body
     * @throws IOException on an I/O or HTTP error
     */
    static InputStream post(URLConnection conn, String name, InputStream data, String fileName,
            String mimeType) throws IOException {
        // A random UUID makes it unlikely that the boundary appears inside the uploaded bytes.
        String boundary = "----" + UUID.randomUUID();
        // setDoOutput must be called before getOutputStream, or the connection refuses to give a
        // request body stream.
        conn.setDoOutput(true);

        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).setRequestMethod("POST");
        }

        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String head = "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + CRLF + CRLF;

        // Closing the output stream ends the request body before the response is read. The data
        // stream is read to its end but not closed.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            data.transferTo(out);
            // The CRLF before the boundary ends the part content, and the trailing "--" marks the
            // last part.
            out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        }

        // For an HttpURLConnection, getInputStream throws an IOException when the server answers
        // with an error status.
        return conn.getInputStream();
    }
}
