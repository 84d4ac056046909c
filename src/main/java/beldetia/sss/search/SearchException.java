/*
 * Checked exception reporting that a structure search cannot be run, with an optional underlying
 * cause.
 */
package beldetia.sss.search;

/**
 * A structure search cannot be run.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
