/*
 * Checks that getAllDeclaredFields lists subclass fields before superclass ones and leaves out
 * synthetic fields, and that getAllExtendedClasses lists the chain from a class up to and
 * including the class to stop at.
 */
package nl.garrivan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ClassUtilTest {
    static class Base {
        int a;
    }

    // An inner class that uses its outer instance, so that it has the synthetic field this$0.
    class Sub extends Base {
        int b;

        Object outer() {
            return ClassUtilTest.this;
        }
    }

    @Test
    void declaredFieldsIncludeSuperclassAndNoSynthetic() {
        List<String> names = ClassUtil.getAllDeclaredFields(Sub.class).stream().map(Field::getName)
                .collect(Collectors.toList());
        // b comes from Sub and a from Base; this$0 does not appear.
        assertEquals(List.of("b", "a"), names);
    }

    @Test
    void extendedClassesStopAtBase() {
        // Base is included and nothing above it, not even Object.
        assertEquals(List.of(Sub.class, Base.class), ClassUtil.getAllExtendedClasses(Sub.class, Base.class));
    }
}
