/*
 * Base for record readers that wraps the input once in a MolInputStream and measures progress by
 * that stream's position.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of record readers: reads from a {@link MolInputStream} and knows its position.
 */
public abstract class AbstractMRecordReader implements MRecordReader {

    private final MolInputStream in;

    /**
     * Creates a reader of the input.
     *
     * @param is the input; wrapped in a {@link MolInputStream} unless it is one
     * @param options reader options
     */
    protected AbstractMRecordReader(InputStream is, String options) throws IOException {
        in = is instanceof MolInputStream mis ? mis : new MolInputStream(is);
    }

    public MolInputStream getMolInputStream() {
        return in;
    }

    /**
     * Returns the position of the reader in the input.
     *
     * @return the number of bytes read from the input so far
     */
    public long getFilePointer() {
        // Delegates to the wrapped stream's position, so only reads made through getMolInputStream
        // move it forward.
        return in.getPosition();
    }
}
