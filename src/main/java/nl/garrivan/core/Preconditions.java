package nl.garrivan.core;

/**
 * Checks of arguments and state, throwing the matching exception when a check fails.
 */
public final class Preconditions {
	/**
	 * Only static checks; no instances.
	 */
	private Preconditions() {
	}

	/**
	 * @param expression the argument check
	 * @throws IllegalArgumentException if the expression is false
	 */
	public static void checkArgument(final boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param expression    the argument check
	 * @param messageFormat the message, a {@link String#format} pattern
	 * @param args          the arguments of the message format
	 * @throws IllegalArgumentException with the formatted message, if the expression is false
	 */
	public static void checkArgument(final boolean expression, final String messageFormat, final Object... args) {
		if (!expression) {
			// The message is formatted only when the check fails, so a passing check costs no
			// formatting.
			throw new IllegalArgumentException(String.format(messageFormat, args));
		}
	}

	/**
	 * @param expression the state check
	 * @throws IllegalStateException if the expression is false
	 */
	public static void checkState(final boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}
}
