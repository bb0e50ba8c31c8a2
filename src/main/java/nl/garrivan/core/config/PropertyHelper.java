package nl.garrivan.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import nl.garrivan.core.Preconditions;

/**
 * Dynamic proxy factory to use configuration interfaces using method calls instead of hardcoded
 * string keys. Dynamic proxies are easily obtained.
 */
public final class PropertyHelper {

    /**
     * Either a comma or a semicolon separates sub keys, so "a,b;c" splits into "a", "b" and "c".
     * It is package-private so classes in this package can share it.
     */
    static final Pattern SUBKEY_SPLITTER = Pattern.compile("[,;]");

    /**
     * This is the default set of getters for proxies built through the public factory methods.
     * Register and clear lock on the list itself.
     */
    private static final List<ICustomGetter<?>> CUSTOM_GETTERS = new ArrayList<>();

    /**
     * Global default for limit checks. It is only read and written through the synchronized static
     * accessors, so a change made on one thread is seen by others.
     */
    private static boolean allowToExceedMinMaxLimits = false;

    /**
     * Don't allow instances.
     */
    private PropertyHelper() {

    }

    /**
     * A store providing the raw property values
     */
    public interface IPropertyStore {

        /**
         * Override this method to fetch the property value from an external property repository
         *
         * @param propertyName
         *            The property name
         * @param property
         *            the annotation as defined in the interface
         * @return Raw value without further parsing as {@link String} or null if value not present
         */
        String getValue(String propertyName, Property property);

        /**
         * Put a {@link String} property.
         *
         * @param propertyName
         *            the property name. Must be a valid key.
         * @param propertyValue
         *            The value.
         */
        void setProperty(String propertyName, String propertyValue);

        /**
         * checks if the key is present
         *
         * @param key
         *            to check
         * @return true if present
         */
        boolean containsKey(String key);

        /**
         * Collection of keys
         *
         * @return keys
         */
        Collection<String> getKeys();

        /**
         * A submapping is used in stead of having pojo's
         *
         * @param mainKey
         *            prefix of the keys
         * @return the remainder of all keys starting with the mainKey
         */
        default Collection<String> getSubKeys(String mainKey) {
            // This is a plain prefix match. With mainKey "db." and keys "db.url", "db.user" and
            // "dbx", it returns "url" and "user". A key equal to mainKey yields "". The order
            // follows getKeys().
            List<String> result = new ArrayList<>();

            for (String key : getKeys()) {
                if (key.startsWith(mainKey)) {
                    result.add(key.substring(mainKey.length()));
                }
            }

            return result;
        }
    }

    /**
     * A convertor of raw property values into interface values
     *
     * @param <T>
     *            the converted type
     */
    public interface ICustomGetter<T> {
        /**
         * Checks if a conversion is needed for the interface method.
         */
        boolean isSupported(Class<?> type);

        /**
         * pattern must apply to persisted value
         *
         * @return empty for accept all
         */
        String getPattern();

        /**
         * Convert the raw String value to the interface method return type
         *
         * @param propertyValue
         *            raw value
         * @param returnType
         *            return type of the interface method
         * @return converted value
         */
        T convert(String propertyValue, Class<?> returnType);
    }

    /**
     * A simple property store using java properties
     *
     */
    private static final class PropertyStore implements IPropertyStore {

        /**
         * Holds the caller's Properties object itself, so setProperty writes into that object and
         * outside changes show up in later reads.
         */
        private final Properties properties;

        private PropertyStore(Properties properties) {
            this.properties = properties;
        }

        @Override
        public void setProperty(String propertyName, String propertyValue) {
            properties.setProperty(propertyName, propertyValue);

        }

        @Override
        public String getValue(String propertyName, Property property) {
            // The annotation is not used here; an absent key gives null.
            return properties.getProperty(propertyName);
        }

        @Override
        public Collection<String> getKeys() {
            // stringPropertyNames includes keys from defaults and only keys whose key and value
            // are both Strings.
            return properties.stringPropertyNames();
        }

        @Override
        public boolean containsKey(String key) {
            // Unlike getKeys, this checks the own table only, so a key present only in defaults
            // reports false.
            return properties.containsKey(key);
        }

    }

    /**
     * Register a custom getter as default for each created {@link Proxy}
     *
     * @param customGetter
     *            to register
     */
    public static void registerCustomGetter(ICustomGetter<?> customGetter) {
        // The list is shared by all callers, so additions are serialized on its monitor.
        synchronized (CUSTOM_GETTERS) {
            CUSTOM_GETTERS.add(customGetter);
        }
    }

    /**
     * Remove all the registered custom getters
     */
    public static void clearCustomGetters() {
        synchronized (CUSTOM_GETTERS) {
            CUSTOM_GETTERS.clear();
        }
    }

    /**
     * Switches the option to exceed the given min and max limits given in annotation 'Property' by
     * default or not.
     *
     * @param isAllowed
     *            if true than it is allowed else not.
     */
    public static synchronized void setAllowToExceedMinMaxLimits(boolean isAllowed) {
        allowToExceedMinMaxLimits = isAllowed;
    }

    static synchronized boolean isAllowedToExceedMinMaxLimits() {
        return allowToExceedMinMaxLimits;
    }

    /**
     * Creates a new property config-bound instance of an interface class, using the specified file
     * for storage. An example is given below.
     *
     * <pre>
     * public interface AppConfig {
     *     &#064;Property(name = &quot;appConfig&quot;)
     *     boolean getBoolean();
     * }
     *
     * public class App {
     *     public static void main(String[] args) throws IOException {
     *         AppConfig appConfig = PropertyHelper.newPropertyConfigInstance(AppConfig.class, &quot;myfile.properties&quot;);
     *         if (appConfig.getBoolean()) {
     *             System.out.println(&quot;Hello world!&quot;);
     *         } else {
     *             System.out.println(&quot;Hello evil world!&quot;);
     *         }
     *     }
     * }
     *
     * myfile.properties
     * appConfig = true
     * </pre>
     *
     * Run resulting in:
     *
     * <pre>
     * Hello world!
     * </pre>
     *
     * @param <T>
     *            The type of the configuration interface class.
     * @param configInterfaceClass
     *            such as AppConfig.class;
     * @param filePath
     *            The file path to the properties file.
     *
     * @return Proxy loaded with a configuration of the specified interface
     * @throws IOException
     *             if filePath is invalid or file could not be loaded.
     * @see PropertyConfig
     */
    public static <T> T newPropertyConfigInstance(final Class<T> configInterfaceClass, final String filePath)
            throws IOException {
        Properties properties = new Properties();
        // Reads as UTF-8 through a Reader. Properties.load(InputStream) would decode ISO-8859-1.
        // The stream is closed even if loading fails.
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File(filePath).toPath()),
                StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // Validation runs in the delegated call, so a bad file surfaces here as a
        // PropertyValidationException, not at the first getter call.
        return newPropertyConfigInstance(configInterfaceClass, properties);
    }

    /**
     * Create a new property config-bound instance of an interface class, using the give properties.
     * An example is given below.
     *
     * <pre>
     * public interface AppConfig {
     *     &#064;Property(name = &quot;appConfig&quot;)
     *     boolean getBoolean();
     * }
     *
     * public class App {
     *     public static void main(String[] args) {
     *         Properties properties = new Properties();
     *         properties.put(&quot;appConfig&quot;, &quot;true&quot;);
     *         AppConfig appConfig = PropertyHelper.newPropertyConfigInstance(AppConfig.class, properties);
     *         if (appConfig.getBoolean()) {
     *             System.out.println(&quot;Hello world!&quot;);
     *         } else {
     *             System.out.println(&quot;Hello evil world!&quot;);
     *         }
     *     }
     * }
     * </pre>
     *
     * Run resulting in:
     *
     * <pre>
     * Hello world!
     * </pre>
     *
     * @param <T>
     *            The type of the configuration interface class.
     * @param configInterfaceClass
     *            The interface class.
     * @param properties
     *            The properties validated to use
     * @return Proxy instance of the configuration interface class.
     */
    public static <T> T newPropertyConfigInstance(Class<T> configInterfaceClass, Properties properties) {
        return newPropertyConfigInstance(configInterfaceClass, new PropertyStore(properties));
    }

    /**
     * Create a new property config-bound instance of an interface class, using a custom
     * {@link IPropertyStore} for retrieval of keys.
     *
     * @param <T>
     *            The type of the configuration interface class.
     * @param configInterfaceClass
     *            The interface class.
     * @param propertyStore
     *            The property store to use.
     * @return Proxy instance of the configuration interface class.
     *
     * @see PropertyStore
     */
    public static <T> T newPropertyConfigInstance(final Class<T> configInterfaceClass, IPropertyStore propertyStore) {
        // An empty subsection means annotation names are used as keys without a prefix.
        return newPropertyConfigInstance(configInterfaceClass, propertyStore, "");
    }

    /**
     * Create a new property config-bound instance of an interface class, using a custom
     * {@link IPropertyStore} for retrieval of keys.
     * <p>
     * Also validates the created config instance.
     *
     * @param <T>
     *            The type of the configuration interface class.
     * @param configInterfaceClass
     *            The interface class.
     * @param propertyStore
     *            The property store to use.
     * @param subSectionName
     *            Prefix for properties.
     * @return Proxy instance of the configuration interface class.
     *
     * @see PropertyStore
     */
    public static <T> T newPropertyConfigInstance(final Class<T> configInterfaceClass, IPropertyStore propertyStore,
            String subSectionName) {
        // Every getter is invoked once right away, so a misconfigured store fails at creation with
        // all problems listed together.
        T result = newInstance(configInterfaceClass, propertyStore, subSectionName, CUSTOM_GETTERS);
        // Built with false, so min and max limits are enforced during this check.
        IPropertyValidator pv = new PropertyValidation(false);
        pv.validateConfiguration(result);
        return result;
    }

    /**
     * This path builds the handler without running the validator.
     */
    static IPropertyConfig newPropertyConfig(Class<?> configInterfaceClass, Properties properties) {
        return newPropertyConfig(configInterfaceClass, new PropertyStore(properties), "", CUSTOM_GETTERS);
    }

    static <T> T newInstance(Class<T> configInterfaceClass, IPropertyStore propertyStore, String subSectionName,
            Collection<ICustomGetter<?>> customGetters) {
        PropertyConfig propertyConfig = newPropertyConfig(configInterfaceClass, propertyStore, subSectionName,
                customGetters);
        return newProxy(configInterfaceClass, propertyConfig);
    }

    private static PropertyConfig newPropertyConfig(Class<?> configInterfaceClass, IPropertyStore propertyStore,
            String subSectionName, Collection<ICustomGetter<?>> customGetters) {

        // Proxy.newProxyInstance accepts interfaces only; checking first gives a clearer message.
        Preconditions.checkArgument(configInterfaceClass.isInterface(), "configInterfaceClass must be an interface");
        return new PropertyConfig(configInterfaceClass, propertyStore, subSectionName, customGetters);
    }

    private static <T> T newProxy(Class<T> configInterfaceClass, InvocationHandler handler) {
        // Uses the interface's own class loader. The cast is checked against the requested type.
        return configInterfaceClass.cast(Proxy.newProxyInstance(configInterfaceClass.getClassLoader(),
                new Class<?>[] { configInterfaceClass }, handler));
    }

    static List<Method> getPropertyGetters(Class<?> configInterfaceClass) {
        // getDeclaredMethods skips inherited methods, so annotated getters on superinterfaces are
        // not listed. The order is unspecified.
        Method[] methods = configInterfaceClass.getDeclaredMethods();
        List<Method> result = new ArrayList<>(methods.length);
        for (Method method : methods) {
            if (isValidPropertyGetter(method)) {
                result.add(method);
            }
        }
        return result;
    }

    private static boolean isValidPropertyGetter(Method method) {
        // Only annotated methods without parameters count. Annotated static and default methods
        // pass this filter and are reported later by validation.
        if (!method.isAnnotationPresent(Property.class) || method.getParameterTypes().length != 0) {
            return false;
        }

        return !method.isSynthetic();
    }
}
