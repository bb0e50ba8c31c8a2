package nl.garrivan.core.config;

import java.util.Map;

/**
 * This interface is used to transform and validate property values that are read/written from the property configuration. Sub-class can
 * transform/validate values however they like. Validation inside these methods can either
 * throw exception or be logged and ignored
 */
public interface IPropertyValidator {
	/**
	 * Checks and fixes the whole given configuration.
	 *
	 * @param config the configuration that should be validated/fixed
	 */
	void validateConfiguration(Object config);

	/**
	 * Validates a value.
	 *
	 * @param key           the name of the property value
	 * @param value         the property value
	 * @param property      the property annotation
	 * @return the valid property value
	 */
	double validate(String key, double value, Property property);

	/**
	 * Validates a value.
	 *
	 * @param key           the name of the property value
	 * @param value         the property value
	 * @param property      the property annotation
	 * @return the valid property value
	 */
	int validate(String key, int value, Property property);

	/**
	 * Validates a value.
	 *
	 * @param key           the name of the property value
	 * @param value         the property value
	 * @param property      the property annotation
	 * @return the valid property value
	 */
	long validate(String key, long value, Property property);

	/**
	 * Validates a value.
	 *
	 * @param key           the name of the property value
	 * @param value         the property value
	 * @param property      the property annotation
	 * @return the valid property value
	 */
	String validate(String key, String value, Property property);

	/**
	 * Validates a value.
	 *
	 * @param key           the name of the property value
	 * @param value         the property value
	 * @param property      the property annotation
	 * @return the valid property value
	 */
	<K, V> Map<K, V> validate(String key, Map<K, V> value, Property property);
}
