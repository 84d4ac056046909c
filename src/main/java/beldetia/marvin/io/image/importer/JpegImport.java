/*
 * Extracts molecule source embedded in a JPEG comment segment. readSourceFromImage scans for the
 * comment marker bytes 0xFF 0xFE, starts collecting at the first '<' after it, and stops at the
 * closing cml tag or at the next 0xFF byte, which ends the segment. It returns null when nothing
 * is collected, so the base class falls back to structure recognition.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JpegImport extends ImageImportModule {

    @Override
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        byte[] data = getStreamData(stream);
        boolean molSourceRead = false;
        boolean COMMarkerfound = false;
        boolean xmlStarted = false;
        boolean xmlFinished = false;
        boolean COMSegmentEnd = false;
        byte[] xmlterminator = "</cml>".getBytes(StandardCharsets.US_ASCII);
        ByteVector vec = new ByteVector();

        // The loop starts at 1 because each step compares a byte with the one before it; it ends
        // when the source is complete or the comment segment ends.
        for (int i = 1; i < data.length && !molSourceRead && !COMSegmentEnd; i++) {
            if (data[i - 1] == (byte) 0xff && data[i] == (byte) 0xfe) {
                COMMarkerfound = true;
            }
            if (COMMarkerfound && !xmlStarted && data[i] == "<".getBytes()[0]) {
                xmlStarted = true;
            }
            if (COMMarkerfound && data[i] == (byte) 0xff) {
                COMSegmentEnd = true;
            }
            // Looks six bytes ahead: when the terminator starts at i+1, data[i] is the last
            // content byte; for "x</cml>" with 'x' at i, 'x' is added and then the terminator as a
            // whole.
            if (!COMSegmentEnd && xmlStarted && !xmlFinished && i + 6 < data.length
                    && data[i + 1] == xmlterminator[0] && data[i + 2] == xmlterminator[1]
                    && data[i + 3] == xmlterminator[2] && data[i + 4] == xmlterminator[3]
                    && data[i + 5] == xmlterminator[4] && data[i + 6] == xmlterminator[5]) {
                xmlFinished = true;
            }
            if (!COMSegmentEnd && xmlStarted) {
                vec.add(data[i]);
            }
            // Appends the terminator itself, since the loop stops before visiting its bytes.
            if (!COMSegmentEnd && xmlFinished) {
                vec.addAll(xmlterminator);
                molSourceRead = true;
            }
        }

        if (!vec.isEmpty()) {
            return vec.toArray();
        } else {
            return null;
        }
    }
}
