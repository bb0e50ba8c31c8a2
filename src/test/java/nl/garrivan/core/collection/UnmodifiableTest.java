/*
 * Checks that Unmodifiable.asList and copy keep the elements present at the call, unaffected by
 * later changes to the source, that both reject changes, and that filter keeps the instances of a
 * class in order.
 */
package nl.garrivan.core.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UnmodifiableTest {
	@Test
	void copiesAreIndependentAndUnmodifiable() {
		final String[] array = {"a", "b"};
		final List<String> list = Unmodifiable.asList(array);
		final List<String> source = new ArrayList<>(List.of("a", "b"));
		final List<String> copy = Unmodifiable.copy(source);
		// Both sources change after the lists were made, yet the lists still hold "a" and "b".
		array[0] = "x";
		source.set(0, "x");
		assertEquals(List.of("a", "b"), list);
		assertEquals(List.of("a", "b"), copy);
		assertThrows(UnsupportedOperationException.class, () -> list.set(0, "x"));
		assertThrows(UnsupportedOperationException.class, () -> copy.add("c"));
	}

	@Test
	void filterKeepsElementsOfType() {
		// "a" is dropped because it is not an Integer.
		assertEquals(List.of(1, 2), Unmodifiable.filter(List.of(1, "a", 2), Integer.class));
	}
}
