package nl.garrivan.core;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A visitor calls a declared visit method with as single argument the object
 * it visits, or the default visit if there is no such method.
 *
 * @param <R> the return type of the visit method
 * @param <B> the type of object that will be visited.
 */
public abstract class Visitor<R, B> {
	private static final Logger LOG = LoggerFactory.getLogger(VisitorRuntimeException.class);

    public static final class VisitorRuntimeException extends RuntimeException {
		VisitorRuntimeException(final String message, final Exception e) {
			super(message, e);
		}
	}
	
	public final R visit(final B object) {
		try {
			// Only a method declared on the concrete subclass whose parameter is exactly the
			// runtime class matches; otherwise defaultVisit runs. A null object throws
			// NullPointerException.
			final Method visitMethod = this.getClass().getDeclaredMethod("visit", object.getClass());
			visitMethod.setAccessible(true);
			return (R) visitMethod.invoke(this, object);
		} catch (final NoSuchMethodException e) {
			LOG.trace("'visit' method not found on {}", object, e);
			return defaultVisit(object);
		} catch (final ReflectiveOperationException | SecurityException e) {
			// Exceptions thrown by the visit method itself come wrapped and are rethrown as
			// VisitorRuntimeException.
			return throwException(object, e);
		}
	}

	private R throwException(final B object, final Exception e) {
		final String message = String.format("Class %s: failed to visit type %s",
                this.getClass().getSimpleName(), object.getClass().getSimpleName());
		throw new VisitorRuntimeException(message, e);
	}

	/**
	 * Package-private; unless overridden, an unmatched type throws.
	 */
	R defaultVisit(final B object) {
		return throwException(object, null);
	}
}
