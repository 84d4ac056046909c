/*
 * Wraps an earlier failure as an unchecked exception, reusing its cause's message and keeping the
 * cause.
 */
package beldetia.common.util;

public final class LazyCalculationAlreadyFailedException extends RuntimeException {
    LazyCalculationAlreadyFailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
