/*
 * Adapts the local OSRA program to the recognition tool contract. It reports OSRA's cached
 * availability and passes the image bytes to OSRA.readSDFFromStream. An IOException is not thrown
 * but stored, with a message listing common causes, and an empty array is returned. Each call
 * clears the error first, so getException describes only the latest call.
 */
package beldetia.marvin.io.image.importer.osrtool;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class OSRAWrapper implements OSRTool {

    private IOException exception = null;

    @Override
    public boolean isAvailable() {
        return OSRA.isAvailable();
    }

    @Override
    public byte[] getStructureRepresentation(byte[] data) {
        exception = null;

        try {
            return OSRA.readSDFFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            String errorMessage = "An error occurred in the OSRA software\nThe problem can be one" +
                    " of the following common problems:\n- OSRA can not open small images, and" +
                    " molecules (less than 6 atoms)\n- OSRA can not open all image file types" +
                    " perfectly, in some cases conversion to png file format helps\n- to open a" +
                    " pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n";
            exception = new IOException(errorMessage, e);
            return new byte[0];
        }
    }

    @Override
    public IOException getException() {
        return exception;
    }
}
