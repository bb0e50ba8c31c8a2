package nl.garrivan.core.config;

/**
 * Interface of a sub-configuration for properties.
 */
interface IPropertyConfig {
	Class<?> getConfigInterfaceClass();

	/**
	 * Prefix put before each property name to form its store key.
	 */
	String getSubSectionName();

	PropertyConfig.TypeList getTypeList();

	PropertyHelper.IPropertyStore getStore();
}
