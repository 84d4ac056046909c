/*
 * Reads a whole input stream as one record: a call at position zero drains the stream and returns
 * its bytes as an ISO-8859-1 MRecord, and any later call returns null.
 */
package beldetia.marvin.io.image.recordreader;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageRecordReader extends AbstractMRecordReader {

    public ImageRecordReader(InputStream inputStream, String parameters) throws IOException {
        super(inputStream, parameters);
    }

    @Override
    public MRecord nextRecord() throws IOException {
        final long startpos = getFilePointer();

        // the whole stream is a single record
        if (startpos != 0) {
            return null;
        }

        int lineno = 0;

        ArrayList<Byte> bytes = new ArrayList<>();
        byte[] buffer = new byte[1];

        int bytesRead = 0;
        // Loops until read reports end of stream with -1; a read of zero bytes adds nothing and
        // the loop continues.
        while (bytesRead > -1) {
            bytesRead = getMolInputStream().read(buffer, 0, 1);
            if (bytesRead > 0) {
                bytes.add(buffer[0]);
            }
        }

        byte[] rawData = new byte[bytes.size()];
        for (int i = 0; i < rawData.length; i++) {
            rawData[i] = bytes.get(i);
        }
        bytes = null;

        final long endpos = getFilePointer();
        final int[] map = new int[] {0};

        // ISO-8859-1 maps each byte to exactly one char, so the raw bytes pass through unchanged.
        return new MRecord(startpos, endpos, lineno, new String(rawData, "ISO-8859-1"), null, map, "ISO-8859-1");
    }

    @Override
    public MRecord skipRecord() throws IOException {
        // Skipping still reads and builds the whole record.
        return nextRecord();
    }
}
