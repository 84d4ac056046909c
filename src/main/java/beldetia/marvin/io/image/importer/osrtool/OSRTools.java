/*
 * Factories for the two recognition backends: an HTTP service configured with URL, file name and
 * MIME type, and the local OSRA program.
 */
package beldetia.marvin.io.image.importer.osrtool;

public class OSRTools {

    public static OSRTool getOSRTool(String serviceURL, String fileName, String mimeType) {
        // The returned tool reports itself available only when serviceURL is not null.
        HTTPServiceWrapper http = new HTTPServiceWrapper();
        http.setServiceURL(serviceURL);
        http.setFileName(fileName);
        http.setMimeType(mimeType);
        return http;
    }

    public static OSRTool getOSRTool() {
        return new OSRAWrapper();
    }
}
