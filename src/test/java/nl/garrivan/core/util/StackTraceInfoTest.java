/*
 * Checks that StackTraceInfo names the caller at a depth, where 0 is the method calling it, as
 * class name, class and method, or simple class and method, and that a negative depth is refused.
 * Also checks that Log.getLogger is named after the class calling it.
 */
package nl.garrivan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import nl.garrivan.core.Log;

import org.junit.jupiter.api.Test;

class StackTraceInfoTest {
    static final class Nested {
        static String name() {
            return StackTraceInfo.getSimpleClassMethodName(0);
        }
    }

    @Test
    void loggerIsNamedAfterCaller() {
        // The logger takes the name of this test class, not of Log.
        assertEquals(StackTraceInfoTest.class.getName(), Log.getLogger().getName());
    }

    @Test
    void namesCaller() {
        assertEquals(StackTraceInfoTest.class.getName(), StackTraceInfo.getClassName(0));
        assertEquals(StackTraceInfoTest.class.getName() + ".namesCaller", StackTraceInfo.getClassMethodName(0));
        // The simple form uses Nested alone, without the outer class name.
        assertEquals("Nested.name", Nested.name());
        Object anonymous = new Object() {
            @Override
            public String toString() {
                return StackTraceInfo.getSimpleClassMethodName(0);
            }
        };
        // An anonymous class has an empty simple name, which leaves only ".toString".
        assertEquals(".toString", anonymous.toString());
    }

    @Test
    void refusesNegativeDepth() {
        assertThrows(IllegalArgumentException.class, () -> StackTraceInfo.getClassName(-1));
    }
}
