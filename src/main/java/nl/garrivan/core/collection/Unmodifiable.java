package nl.garrivan.core.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Deprecated(since = "Java 11")
public final class Unmodifiable {
	private Unmodifiable() {
	}

	/**
	 * Creates an unmodifiable list containing a copy of the given elements.
	 *
	 * @param <T>   type of the returned list elements
	 * @param input varargs array that serves as input for the list
	 * @return unmodifiable list containing the specified input elements
	 */
	@SafeVarargs
	public static <T> List<T> asList(final T... input) {
		// Arrays.asList only wraps the array, so it is cloned; later writes to the caller's array
		// do not show in the list.
		return Collections.unmodifiableList(Arrays.asList(input.clone()));
	}

	/**
	 * Creates an unmodifiable set containing the given elements.
	 *
	 * @param <T>   type of the returned set elements
	 * @param input varargs array that serves as input for the set
	 * @return unmodifiable set containing the specified input elements
	 */
	@SafeVarargs
	public static <T> Set<T> asSet(final T... input) {
		// createSet copies into a HashSet, which drops duplicates and loses the input order.
		return createSet(Arrays.asList(input));
	}

	/**
	 * The returned unmodifiable list is a shallow copy of the provided input parameter.
	 *
	 * @param <T>   type of the returned list elements
	 * @param input collection that serves as input for the list
	 * @return unmodifiable list containing a copy of the provided input
	 */
	public static <T> List<T> copy(final Collection<T> input) {
		return Collections.unmodifiableList(new ArrayList<>(input));
	}

	/**
	 * Chosen over copy(Collection) only when the argument's static type is a Set; the result is an
	 * unordered copy.
	 */
	public static <T> Set<T> copy(final Set<T> input) {
		return createSet(input);
	}

	private static <T> Set<T> createSet(final Collection<T> input) {
		return Collections.unmodifiableSet(new HashSet<>(input));
	}

	public static <T, R extends T> Collection<R> filter(final Collection<? extends T> input, final Class<? extends R> clazz) {
		// Keeps elements whose runtime class is clazz or a subtype; a null element throws
		// NullPointerException.
		final List<R> result = input.stream().filter(e -> clazz.isAssignableFrom(e.getClass())).map(clazz::cast).collect(Collectors.toList());
		return Collections.unmodifiableList(result);
	}

	@SafeVarargs
	public static <T, R extends T> Collection<R> filter(final Class<? extends R> clazz, final T... input) {
		return filter(Arrays.asList(input), clazz);
	}
}
