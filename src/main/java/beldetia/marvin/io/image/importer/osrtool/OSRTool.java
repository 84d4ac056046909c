/*
 * Contract for structure recognition backends: availability, image-to-structure bytes, and the
 * last call's error.
 */
package beldetia.marvin.io.image.importer.osrtool;

import java.io.IOException;

public interface OSRTool {

    boolean isAvailable();

    byte[] getStructureRepresentation(byte[] data);

    IOException getException();
}
