package nl.garrivan.core.scheduler;

/**
 * Exception to be thrown when a task must be aborted immediately.
 */
@SuppressWarnings("serial")
public final class AbortException extends RuntimeException {

    /**
     * TaskController catches this, logs a warning and sets status ERROR.
     */
    public AbortException(String message) {
        super(message);
    }
}
