/*
 * Casts that change only the static generic type. castCollection, castMap and the one-argument
 * cast do no runtime check, so a wrong type fails later where the value is used. The Class-based
 * cast checks at once.
 */
package nl.garrivan.core;

import java.util.Collection;
import java.util.Map;

@Deprecated
@SuppressWarnings({"unchecked", "rawtypes"})
public final class UnsafeCast {
	private UnsafeCast() {
	}

	public static <T extends Collection> T castCollection(final Object object) {
		return (T) object;
	}

	@Deprecated
	public static <K, V> Map<K, V> castMap(final Object object) {
		return (Map) object;
	}

	@Deprecated
	public static <T> T cast(final Class<T> clazz, final Object object) {
		return clazz.cast(object);
	}

	public static <T> T cast(final Object object) {
		return (T) object;
	}
}
