package beldetia.jep;

/**
 * Error of compiling or evaluating a Chemical Terms expression.
 * Part of the plain Chemical Terms stand-in (see {@link ImmutableEvaluator}).
 */
public class JepException extends Exception {

    public JepException(String message) {
        super(message);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
