package nl.garrivan.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nl.garrivan.core.UnsafeCast;

/**
 * Util class for getting information from {@link Class}es.
 */
public final class ClassUtil {

    private ClassUtil() {
        // Util class
    }

    /**
     * Return a list of all the (non-synthetic) declared fields for the class.
     * This includes fields from super class(es).
     * 
     * @param clazz the class to use.
     * @return a list of all declared fields.
     */
    public static List<Field> getAllDeclaredFields(Class<?> clazz) {
        return getDeclaredFields(clazz, f -> true);
    }

    /**
     * Return a list of all the (non-synthetic) declared fields matching the
     * criteria in the predicate. This includes fields from super class(es).
     * 
     * @param clazz the class to use.
     * @param predicate to select found fields.
     * @return a list of all selected declared fields.
     */
    public static List<Field> getDeclaredFields(Class<?> clazz, Predicate<Field> predicate) {
        // Fields of the class itself come first, then those of each superclass up to Object. A
        // field hidden by a subclass field of the same name therefore appears twice, once for each
        // declaring class.
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> cls : getAllExtendedClasses(clazz)) {
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
        }
        // The synthetic check is applied before the caller's predicate, so that predicate is never
        // asked about compiler-generated fields.
        Predicate<Field> isNotSynthetic = f -> !f.isSynthetic();
        return Collections.unmodifiableList(fields.stream().filter(isNotSynthetic.and(predicate))
                        .collect(Collectors.toList()));
    }

    /**
     * Returns a list of the extended classes.
     * 
     * @see #getAllExtendedClasses(Class, Class)
     * @param clazz the class to check.
     * @return a list of all classes, without duplicates, starting with clazz.
     */
    public static List<Class<?>> getAllExtendedClasses(Class<?> clazz) {
        // For ArrayList this gives ArrayList, AbstractList, AbstractCollection and Object, in that
        // order.
        return getAllExtendedClasses(clazz, Object.class);

    }

    /**
     * Returns a list of all superclasses of the passed class, including
     * <code>clazz</code> itself.
     * 
     * @param clazz         the class to check.
     * @param baseClazz     the base class to stop the superclass search.
     * @return a list of all classes, without duplicates, starting with clazz.
     */
    public static <T> List<Class<? extends T>> getAllExtendedClasses(Class<? extends T> clazz, Class<T> baseClazz) {
        List<Class<? extends T>> result = new ArrayList<Class<? extends T>>();
        Class<? extends T> cls = clazz;
        // The walk also ends when getSuperclass returns null, as for Object, interfaces and
        // primitives. An interface yields only itself, and a base class outside the chain lets the
        // walk run to the top.
        while (cls != null) {
            result.add(cls);
            if (cls == baseClazz) {
                break;
            }
            // getSuperclass returns a Class of some supertype, so a cast is needed to keep the
            // list's element type.
            cls = UnsafeCast.cast(cls.getSuperclass());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Get the declaring class simple name, followed by the method name.
     * 
     * Your preferred IDE should be able to use this to jump to the appropriate
     * method. In eclipse you can use Ctrl+Shift+T to find a class based on the
     * declared simple name.
     * 
     * @param method the required method.
     * @return the declaring class simple name concatenated with the method name.
     */
    public static String getSimpleClassMethodName(Method method) {
        // Anonymous classes have an empty simple name, so the result then starts with the dot.
        return getClassMethodName(method.getDeclaringClass().getSimpleName(), method.getName());
    }

    /**
     * @param className the class name.
     * @param methodName the method name.
     * @return the class method combination, joined with a dot.
     */
    public static String getClassMethodName(String className, String methodName) {
        return className + "." + methodName;
    }

}
