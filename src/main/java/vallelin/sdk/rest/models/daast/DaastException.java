/*
 * Unchecked exception for DAAST errors, carrying a message and optionally the underlying cause.
 */
package vallelin.sdk.rest.models.daast;

public class DaastException extends RuntimeException {

    public DaastException(final String message) {
        super(message);
    }

    public DaastException(final String message, final Throwable e) {
        super(message, e);
    }
}
