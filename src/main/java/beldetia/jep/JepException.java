/*
 * Checked exception for both parse errors from compile() and lookup errors raised during
 * evaluation, with an optional cause.
 */
package beldetia.jep;

/**
 * Error of compiling or evaluating a reaction rule expression.
 * Part of the plain stand-in of reaction rule expressions (see {@link ImmutableEvaluator}).
 */
public class JepException extends Exception {

    public JepException(String message) {
        super(message);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
