/*
 * Checks that Visitor dispatches a call with an Object argument to the visit overload matching the
 * argument's runtime type, and throws VisitorRuntimeException when none matches.
 */
package nl.garrivan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VisitorTest {
	static final class Describer extends Visitor<String, Object> {
		String visit(final Integer value) {
			return "int " + value;
		}

		String visit(final String value) {
			return "string " + value;
		}
	}

	@Test
	void visitsMethodOfRuntimeType() {
		final Describer describer = new Describer();
		// The cast to Object sends the call through Visitor's generic visit instead of straight to
		// an overload.
		assertEquals("int 1", describer.visit((Object) 1));
		assertEquals("string a", describer.visit((Object) "a"));
		// Double has no overload here.
		assertThrows(Visitor.VisitorRuntimeException.class, () -> describer.visit((Object) 1.5));
	}
}
