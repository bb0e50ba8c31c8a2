package nl.garrivan.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation may be used to mark a method as a property getter/setter method. This annotation is especially useful for generating
 * documentation for the configuration files.. The default value and key name will be generated from the method name if it is not
 * specified in the annotation (similar to java bean conventions).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	/**
	 * Used to identify that the a key does not support a default (since null is not allowed here).
	 */
	String NO_DEFAULT = "!@$* DEFAULT NOT SET *$@!";

	/**
	 * Indicates that no documentation has been provided
	 */
	String NO_DOC = ">>> no documentation for this property <<<";

	/**
	 * The property name.
	 *
	 * @return the property name
	 */
	String name() default "";

	/**
	 * The property default value. For map types it holds the default sub keys.
	 *
	 * @return the property default value
	 */
	String defaultValue() default Property.NO_DEFAULT;

	/**
	 * The property pattern. This is a regular expression which the value should match.
	 *
	 * @return the property value pattern
	 */
	String pattern() default "";

	/**
	 * Bound kept as text so one member serves every numeric type; empty means no bound.
	 */
	String min() default "";

	/**
	 * Upper bound, written like min.
	 */
	String max() default "";

	/**
	 * One documentation line per element; empty when none is given.
	 */
	String[] doc() default {};

	/**
	 *  The typical value for this property. This is an optional value that can be used
	 *  to indicate what a typical/nice value is.
	 *
	 * @return The typical value for this attribute.
	 */
	String typicalValue() default Property.NO_DEFAULT;
}
