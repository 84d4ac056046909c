/*
 * Recognizes structures by sending image bytes to an HTTP service. getStructureRepresentation
 * posts the bytes as the "image" field, with the set file name and MIME type, to serviceURL and
 * returns the response text. It is available only once a URL is set. Errors are not thrown but
 * kept for getException, which reflects only the latest call.
 */
package beldetia.marvin.io.image.importer.osrtool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class HTTPServiceWrapper implements OSRTool {

    private String serviceURL = null;
    private String fileName = null;
    private String mimeType = null;
    private IOException exception = null;

    @Override
    public boolean isAvailable() {
        return serviceURL != null;
    }

    @Override
    public byte[] getStructureRepresentation(byte[] data) {
        // Cleared on each call so getException does not report a failure from an earlier image.
        exception = null;

        if (!isAvailable()) return null;

        StringBuilder result = new StringBuilder();

        try {
            URLConnection conn = new URL(serviceURL).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    HTTPClient.post(conn, "image", (new ByteArrayInputStream(data)),
                            fileName, mimeType)));
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e) {
            // Whatever lines were read before the failure are still returned; the caller checks
            // getException.
            exception = e;
        }

        // Response lines are joined with "\n" and encoded with the platform default charset.
        return result.toString().getBytes();
    }

    @Override
    public IOException getException() {
        return exception;
    }

    void setServiceURL(String url) {
        serviceURL = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
