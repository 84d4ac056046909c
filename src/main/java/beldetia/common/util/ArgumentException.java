package beldetia.common.util;

import com.beldetia.common.annotations.PublicApi;

/**
 * An exception class for reporting illegal arguments.
 */
@PublicApi
public class ArgumentException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it. The serial UID keeps serialized
     * instances compatible.
     */
    private static final long serialVersionUID = -8949782741678573705L;

    /**
     * Instantiates an ArgumentException object without specifying
     * the cause of error.
     */
    public ArgumentException() {
    }

    /**
     * Instantiates an ArgumentException object with a detail
     * message.
     *
     * @param msg message indicating the cause of error.
     */
    public ArgumentException(String msg) {
        super(msg);
    }
}
