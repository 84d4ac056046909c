package beldetia.marvin.io;

import java.io.IOException;

/**
 * Splits an input into records.
 */
public interface MRecordReader {

    /**
     * Reads the next record.
     *
     * @return the next record, or null at the end
     */
    MRecord nextRecord() throws IOException;

    /**
     * Skips a record.
     * @return the skipped record, or null at the end
     */
    MRecord skipRecord() throws IOException;
}
