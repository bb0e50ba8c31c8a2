package nl.garrivan.core.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a way to get information on the stack trace.
 * <p>
 * This behaves differently on different JDK versions, having an underlying {@link StackWalker} implementation on JDK 9+
 * and falling back to Reflection on older JDKs.
 * 
 * @see StackWalker
 * @see StackTraceElement
 */
public final class StackTraceInfo {

    public static final class StackTraceInfoException extends RuntimeException {
        StackTraceInfoException(Exception cause) {
            super(cause);
        }

        StackTraceInfoException(String message, Exception cause) {
            super(message, cause);
        }
    }

    // Expect an anonymous class ending with $<index>
    private static final Pattern ANON_CLASS_NAME = Pattern.compile(".*\\$\\d+$");

    private static final IntFunction<StackTraceElement> STE_PROVIDER;

    static {
        IntFunction<StackTraceElement> steProvider;
        if (OsUtils.getJavaVersion() < 9) {
            try {
                Method java8steMethod = Throwable.class.getDeclaredMethod("getStackTraceElement", int.class);
                java8steMethod.setAccessible(true);
                // The +1 skips the lambda's own frame. The frame count must match what the public
                // methods expect.
                steProvider = depth -> getJdk8Ste(java8steMethod, depth + 1);
            } catch (ReflectiveOperationException | SecurityException e) {
                // Thrown from the static initializer, so the class fails to initialize and every
                // later use of it errors.
                throw new StackTraceInfoException(e);
            }
        } else {
            // RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass, which otherwise
            // throws UnsupportedOperationException.
            final StackWalker stackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
            // Worked example for depth 0: the public method passes 1, this passes 2, and the walk
            // skips 3 frames (getJdk9Ste, the lambda, the public method), landing on its caller.
            steProvider = depth -> getJdk9Ste(stackWalker, depth + 1);
        }
        STE_PROVIDER = steProvider;
    }

    private StackTraceInfo() {
        // Util class
    }

    /**
     * Get the class name associated with the information.
     * 
     * @param depth the stack trace depth where 0 represents the caller.
     * @return the full classname
     */
    public static String getClassName(int depth) {
        // The offset arithmetic assumes a depth of zero or more.
        requireZeroOrLarger(depth);
        // The +1 skips this method's own frame, so depth 0 is the caller.
        StackTraceElement element = STE_PROVIDER.apply(depth + 1);
        return element.getClassName();
    }

    /**
     * Get the class name joined with the method name, based on the <code>depth</code> of the stack. The returned name
     * will be joined with a dot: <code>&lt;class name&gt;.&lt;method name&gt;</code>.
     * 
     * @param depth the stack trace depth where 0 represents the caller.
     * @return the current class and method combination, joined with a dot.
     */
    public static String getClassMethodName(int depth) {
        requireZeroOrLarger(depth);
        StackTraceElement element = STE_PROVIDER.apply(depth + 1);
        return ClassUtil.getClassMethodName(element.getClassName(), element.getMethodName());
    }

    /**
     * Return the class <em>simple</em>name joined with the method name, based on the <code>depth</code> of the stack.
     * The returned name will be joined with a dot: <code>&lt;simple class name&gt;.&lt;method name&gt;</code>.
     * <p>
     * In case of nested classes, the simple name of the subclass relative to the outer class is returned. Note that
     * anonymous classes can not have a simple name and an empty string is returned before the dot.
     * 
     * @param depth the stack trace depth where 0 represents the caller.
     * @return the current simple class and method combination, joined with a dot.
     */
    public static String getSimpleClassMethodName(int depth) {
        requireZeroOrLarger(depth);
        StackTraceElement element = STE_PROVIDER.apply(depth + 1);
        String classname = element.getClassName();
        String simpleClassName = getSimpleClassName(classname);
        return ClassUtil.getClassMethodName(simpleClassName, element.getMethodName());
    }

    /**
     * For example, "a.b.Outer$Inner" gives "Inner" and "a.b.Outer$Inner$Deep" gives "Inner$Deep".
     * Both "a.b.Outer$1" and "a.b.Outer$Inner$2" give "".
     */
    private static String getSimpleClassName(String classname) {
        String result = classname.substring(classname.lastIndexOf('.') + 1);
        int pos = result.indexOf('$');
        // A name that begins with '$' is left unchanged.
        if (pos > 0) {
            Matcher matcher = ANON_CLASS_NAME.matcher(result);
            if (matcher.matches()) {
                result = "";
            } else {
                result = result.substring(pos + 1);
            }
        }
        return result;
    }

    private static int requireZeroOrLarger(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Required value of 0 or more, but got " + value);
        }
        return value;
    }

    // Reads the stack element through the non-public Throwable method on pre-9 JDKs
    private static StackTraceElement getJdk8Ste(Method java8steMethod, int depth) {
        try {
            // The new Throwable's trace starts at this method, so one more frame is added to skip
            // it.
            return (StackTraceElement) java8steMethod.invoke(new Throwable(), depth + 1);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unchecked errors from the invoked method, such as a depth past the end of the trace,
            // are rethrown unwrapped rather than as StackTraceInfoException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new StackTraceInfoException("Error retrieving stack element.", e);
        } catch (ReflectiveOperationException e) {
            throw new StackTraceInfoException("Error retrieving stack element.", e);
        }
    }

    private static StackTraceElement getJdk9Ste(StackWalker stackWalker, int depth) {
        // The walk starts at this method, hence skipping depth plus one. A depth beyond the stack
        // raises IndexOutOfBoundsException.
        StackWalker.StackFrame sf = stackWalker.walk(s -> s.skip(depth + 1L).findFirst()).orElseThrow(() -> new IndexOutOfBoundsException(
                        "Requested stack depth " + depth + " not available."));
        return new StackTraceElement(sf.getDeclaringClass().getName(), sf.getMethodName(), sf.getFileName(),
                        sf.getLineNumber());
    }

}
