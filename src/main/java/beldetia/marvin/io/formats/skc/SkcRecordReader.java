/*
 * Treats the whole input stream as one SKC record. The first call to nextRecord copies every
 * remaining byte and notes start and end positions and the line count. It returns the bytes both
 * as Base64 text and as raw bytes; later calls return null.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class SkcRecordReader extends AbstractMRecordReader {

    /**
     * Set once the single record is produced, so later calls return null.
     */
    private boolean hasRead = false;

    public SkcRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws IOException {
        if (!hasRead) {
            long startPos = getFilePointer();
            MolInputStream mis = getMolInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int b = mis.read(); b > -1; b = mis.read()) {
                baos.write(b);
            }
            int lineCount  = getLineCount()-1;
            long endPos = getFilePointer();
            int[] endInfo = endRecord(false);
            hasRead = true;
            String base64Data = Base64.getEncoder().encodeToString(baos.toByteArray());
            MRecord mRecord = new MRecord(startPos, endPos, lineCount, base64Data, null, endInfo);
            mRecord.setMolBytes(baos.toByteArray());

            return mRecord;
        } else {
            return null;
        }
    }

    /**
     * Skipping reads and consumes the same single record.
     */
    public MRecord skipRecord() throws IOException {
        return nextRecord();
    }

}
