/*
 * A subtype of IOException, so callers that catch IOException also catch input that cannot be read
 * as a structure.
 */
package beldetia.formats;

import java.io.IOException;

/**
 * The input cannot be read as a structure.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
