package nl.garrivan.core.scheduler;

/**
 * Unchecked wrapper for an exception that occurred during execution. This allows details of the error to be
 * reported up the stack, without requiring the method to declare a checked exception.
 */
@SuppressWarnings("serial")
public final class UncheckedExecutionException extends RuntimeException {

    /**
     * Instantiates a new {@code UncheckedExecutionException}.
     *
     * @param cause
     *            the cause
     */
    public UncheckedExecutionException(Throwable cause) {
        // Per RuntimeException(Throwable), the message becomes the cause's toString(), or null
        // when the cause is null.
        super(cause);
    }
}
