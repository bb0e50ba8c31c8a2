package nl.garrivan.core.resources;

/**
 * An exception to be thrown when a resource could not be retrieved.
 */
public final class FinderException extends RuntimeException {

    public FinderException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace survives.
     */
    public FinderException(String message, Exception cause) {
        super(message, cause);
    }
}
