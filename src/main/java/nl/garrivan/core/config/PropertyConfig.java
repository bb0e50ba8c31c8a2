/*
 * Handles calls on a configuration interface proxy. invoke routes each @Property method to a
 * getter or setter that reads or writes a string in the shared IPropertyStore, under the
 * sub-section prefix plus the property name, converting it with the BaseValue that the TypeList
 * finds for the method's type. Getters try the custom getters first, then the type list, and treat
 * other non-Map interfaces as nested sub-configurations created through PropertyHelper.newInstance
 * with a dotted prefix. Map getters build one entry per distinct sub-key. Default interface
 * methods run their own bodies through a MethodHandles lookup picked once, by Java version, in the
 * static initializer.
 */
package nl.garrivan.core.config;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.garrivan.core.Preconditions;
import nl.garrivan.core.UnsafeCast;
import nl.garrivan.core.collection.Unmodifiable;
import nl.garrivan.core.util.OsUtils;

/**
 * Dynamic proxy for a given sub-configuration.
 */
final class PropertyConfig implements IPropertyConfig, InvocationHandler {
	final static class ValueData {
		private final String key;
		private final Type type;
		private final Property property;

		ValueData(final String name, final Type type, final Property property) {
			this.key = name;
			this.type = type;
			this.property = property;
		}
	}

	/**
	 * Converts one family of types between store strings and values. classes must be non-empty. A
	 * null pattern means no format check. defaultValue is what fromString returns for a null
	 * string.
	 */
	abstract static class BaseValue<T> {
		private final List<Class<?>> classes;
		private final Pattern pattern;
		private final T defaultValue;

		BaseValue(final String pattern, final T defaultValue, final Class<?>... classes) {
			Preconditions.checkArgument(classes.length > 0);
			this.classes = Unmodifiable.asList(classes);
			this.pattern = pattern == null ? null : Pattern.compile(pattern);
			this.defaultValue = defaultValue;
		}

		/**
		 * True when c is a declared class or a subtype of one. For example, StringValue declares
		 * CharSequence, so both String and StringBuilder match.
		 */
		boolean isSupported(final Class<?> c) {
			for (final Class<?> clazz : this.classes) {
				if (clazz.isAssignableFrom(c)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Ignores the class here; only EnumValue needs it to pick a default constant.
		 */
		T getDefault(final Class<?> valueClass) {
			return this.defaultValue;
			
		}

		abstract T fromString(String value, ValueData valueData);

		String toString(final Object value, final ValueData valueData) {
			return value.toString();
		}

		/**
		 * Only MapValue returns true. For every other converter, invokeDefaultGetter throws when
		 * neither the store nor the annotation supplies a string.
		 */
		boolean nullValueAllowed() {
			return false;
		}

		/**
		 * Uses matches(), so the whole value must fit the pattern. The integer pattern accepts
		 * "+42" but rejects "4 2" and " 42", failing through Preconditions with the value, key and
		 * pattern in the message.
		 */
		protected void validatePattern(final String value, final ValueData valueData) {
			if (this.pattern != null) {
				final Matcher matcher = this.pattern.matcher(value);
				Preconditions.checkArgument(matcher.matches(), "Value '%s' for '%s' does not match pattern '%s'", value, valueData.key,
						this.pattern.pattern());
			}
		}

		protected final Iterable<Class<?>> getTypeClasses() {
			return this.classes;
		}
	}

	private final static class BooleanValue extends BaseValue<Boolean> {
		BooleanValue() {
			// The pattern is case-insensitive, so "TRUE" passes and parses as true, while "yes"
			// fails the pattern instead of becoming false.
			super("(?i)(true|false)", false, boolean.class, Boolean.class);
		}

		@Override
		Boolean fromString(final String value, final ValueData valueData) {
			if (value == null) {
				return this.getDefault(null);
			}
			this.validatePattern(value, valueData);
			return Boolean.valueOf(value);
		}
	}

	private final static class IntValue extends BaseValue<Integer> {
		private final IPropertyValidator validator;

		IntValue(final IPropertyValidator validator) {
			super("[+-]?[0-9]+", 0, int.class, Integer.class);
			this.validator = validator;
		}

		@Override
		String toString(final Object value, final ValueData valueData) {
            // The validator's return value is not used here, so the string written is always the
            // original value's toString().
            validator.validate(valueData.key, Integer.class.cast(value), valueData.property);
			return super.toString(value, valueData);
		}

		@Override
		Integer fromString(final String value, final ValueData valueData) {
			if (value == null) {
				return this.getDefault(null);
			}
			this.validatePattern(value, valueData);
			// The pattern places no limit on digit count, so a string like "3000000000" passes it
			// and then makes parseInt throw NumberFormatException.
			final int result = Integer.parseInt(value);
			// A read returns whatever the validator returns, which may differ from the parsed
			// number.
			return this.validator.validate(valueData.key, result, valueData.property);
		}
	}

	private final static class LongValue extends BaseValue<Long> {
		private final IPropertyValidator validator;

		LongValue(final IPropertyValidator validator) {
			super("[+-]?[0-9]+", 0L, long.class, Long.class);
			this.validator = validator;
		}

		@Override
		String toString(final Object value, final ValueData valueData) {
            validator.validate(valueData.key, Long.class.cast(value), valueData.property);
			return super.toString(value, valueData);
		}

		@Override
		Long fromString(final String value, final ValueData valueData) {
			if (value == null) {
				return this.getDefault(null);
			}
			this.validatePattern(value, valueData);
			// Same flow as IntValue, with the long range as the overflow limit.
			final long result = Long.parseLong(value);
			return this.validator.validate(valueData.key, result, valueData.property);
		}
	}

	private final static class StringValue extends BaseValue<String> {
		private final IPropertyValidator validator;

		StringValue(final IPropertyValidator validator) {
			// With no pattern, validatePattern does nothing. Declaring CharSequence lets any
			// CharSequence parameter type resolve here.
			super(null, "", CharSequence.class);
			this.validator = validator;
		}

		@Override
		String toString(final Object value, final ValueData valueData) {
			// Converts to String first, so any CharSequence is validated and stored as plain text.
			this.validator.validate(valueData.key, value.toString(), valueData.property);
			return super.toString(value, valueData);
		}

		@Override
		String fromString(final String value, final ValueData valueData) {
			if (value == null) {
				return this.getDefault(null);
			}
			this.validatePattern(value, valueData);
			return this.validator.validate(valueData.key, value, valueData.property);
		}
	}

	private final static class DoubleValue extends BaseValue<Double> {
		private final IPropertyValidator validator;

		DoubleValue(final IPropertyValidator validator) {
			// Accepts forms such as "1", "-.5" and "2.5e3", but not "1.", "NaN" or "Infinity",
			// even though parseDouble would read them.
			super("[+-]?[0-9]*\\.?[0-9]+([Ee][+-]?[0-9]+)?", 0d, double.class, Double.class);
			this.validator = validator;
		}

		@Override
		String toString(final Object value, final ValueData valueData) {
			this.validator.validate(valueData.key, Double.class.cast(value), valueData.property);
			return super.toString(value, valueData);
		}

		@Override
		Double fromString(final String value, final ValueData valueData) {
			if (value == null) {
				return this.getDefault(null);
			}
			this.validatePattern(value, valueData);
			final double result = Double.parseDouble(value);
			return this.validator.validate(valueData.key, result, valueData.property);
		}
	}

	private final static class EnumValue extends BaseValue<Enum<?>> {
		EnumValue() {
			// Declaring Enum.class lets every enum type resolve through isSupported. The null
			// default is replaced by getDefault(Class).
			super(null, null, Enum.class);
		}

		@Override
		Enum<?> getDefault(final Class<?> clazz) {
			final Class<Enum<?>> enumType = UnsafeCast.cast(clazz);
			return enumType.getEnumConstants()[0];
		}

		@Override
		String toString(final Object value, final ValueData valueData) {
			// Writes name() rather than toString(), because name() is what Enum.valueOf matches on
			// read.
			return ((Enum<?>) value).name();
		}

		@Override
		Enum<?> fromString(final String value, final ValueData valueData) {
			final Class<Enum<?>> enumType = UnsafeCast.cast(valueData.type);
			if (value == null) {
				return this.getDefault(enumType);
			}
			// The lookup is case-sensitive, and no pattern check is done first. An unknown name
			// makes Enum.valueOf throw IllegalArgumentException.
			return Enum.valueOf((Class) enumType, value);
		}
	}

	/**
	 * Not static, because it uses the enclosing instance's typeList, store, getStringValue and
	 * getAsConfigInstance. That is why the constructor adds it per instance instead of TypeList
	 * adding it.
	 */
	private final class MapValue extends BaseValue<Map<?, ?>> {
		private final IPropertyValidator validator;

		MapValue(final IPropertyValidator validator) {
			super(null, Collections.emptyMap(), HashMap.class);
			this.validator = validator;
		}

		@Override
		boolean isSupported(final Class<?> c) {
			// Accepts only Map types that a HashMap can be assigned to: Map, AbstractMap and
			// HashMap. LinkedHashMap, TreeMap and SortedMap are rejected.
			return Map.class.isAssignableFrom(c) && c.isAssignableFrom(HashMap.class);
		}

		@Override
		Map<?, ?> fromString(final String value, final ValueData valueData) {
			final Type type = valueData.type;
			// The getter must declare concrete arguments such as Map<String, Integer>. Raw maps
			// fail here, and arguments like List<String> or wildcards fail the Class checks below.
			Preconditions.checkArgument((type instanceof ParameterizedType), "No type parameters found for map '" + valueData.key + "'.");
			final Type[] paramTypes = ((ParameterizedType) type).getActualTypeArguments();
			Preconditions.checkArgument(paramTypes.length >= 2, "No type arguments found for map");
			Preconditions.checkArgument(paramTypes[0] instanceof Class<?>, "Map key class may not be generics type");
			Preconditions.checkArgument(paramTypes[1] instanceof Class<?>, "Map value class may not be generics type");
			return this.getAsMap(valueData, (Class<?>) paramTypes[0], (Class<?>) paramTypes[1]);
		}

		private <K, V> Map<K, V> getAsMap(final ValueData mapData, final Class<K> keyClass, final Class<V> valueClass) {
			Preconditions.checkArgument(!Map.class.isAssignableFrom(valueClass), "Map value class may not be a map");
			// Normalises the prefix to end with a dot, so "servers" and "servers." both give keys
			// like "servers.a".
			final String baseName = mapData.key.endsWith(".") ? mapData.key : mapData.key + ".";
			final Property property = mapData.property;
			final BaseValue<K> keyType = typeList.getType(keyClass);
            final BaseValue<V> valueType = typeList.getType(valueClass);
            final Map<K, V> resultMap = new HashMap<>();
			// When a sub-key contains dots, only its first segment becomes the map key. So
			// "a.host" and "a.port" both yield "a", and the containsKey check skips the second.
			for (final String subKey : this.getSubKeys(baseName, property.defaultValue())) {
				final String key = baseName + subKey;
				final String subKeyString = subKey.split("\\.", 2)[0];
				// The key text goes through the key class's converter, so an Integer-keyed map
				// with a sub-key "x" fails the integer pattern.
				final K k = keyType.fromString(subKeyString, new ValueData(key, keyClass, property));
				if (!resultMap.containsKey(k)) {
					final V value;
					// An interface value becomes a nested configuration rooted at, for example,
					// "servers.a.". Any other value is read as one string from the full sub-key.
					if (valueClass.isInterface()) {
						value = getAsConfigInstance(valueClass, baseName + subKeyString);
					} else {
						// No annotation is passed, so a missing store value gives null, and the
						// converter's own default (0, "", false) is used.
						final ValueData valueData = new ValueData(key, valueClass, null);
						final String valueString = getStringValue(valueData);
						value = valueType.fromString(valueString, valueData);
					}
					resultMap.put(k, value);
				}
			}
			// The validator sees the whole unmodifiable map under the dotted base name, and its
			// result is what the getter returns.
			return this.validator.validate(baseName, Collections.unmodifiableMap(resultMap), property);
		}

		/**
		 * Sub-keys found in the store take precedence. Only when there are none is the annotation
		 * default split with SUBKEY_SPLITTER. With neither, the map is empty.
		 */
		private Collection<String> getSubKeys(final String baseName, final String propertyDefaultValue) {
			final Collection<String> subKeys = store.getSubKeys(baseName);
			if (!subKeys.isEmpty()) {
				return subKeys;
			} else if (!propertyDefaultValue.equals(Property.NO_DEFAULT)) {
				return Arrays.asList(PropertyHelper.SUBKEY_SPLITTER.split(propertyDefaultValue));
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		boolean nullValueAllowed() {
			return true;
		}
	}

	/**
	 * Maps types to converters. classCache holds direct hits by class; valueTypes is the candidate
	 * set scanned for classes not yet cached.
	 */
	static final class TypeList {
		private final Map<Type, BaseValue<?>> classCache = new LinkedHashMap<>();
		private final Set<BaseValue<?>> valueTypes = new HashSet<>();

		TypeList(final IPropertyValidator validator) {
			this.addType(new BooleanValue());
			this.addType(new IntValue(validator));
			this.addType(new LongValue(validator));
			this.addType(new DoubleValue(validator));
			this.addType(new StringValue(validator));
			this.addType(new EnumValue());
		}

		private void addType(final BaseValue<?> type) {
			this.valueTypes.add(type);
			// Each declared class is cached directly, so int.class and Integer.class both resolve
			// to IntValue without a scan.
			for (final Class<?> c : type.getTypeClasses()) {
				this.classCache.put(c, type);
			}
		}

		<K> BaseValue<K> getType(final Class<?> clazz) {
			// On a cache miss, the first converter in valueTypes that accepts the class is cached
			// under it, so an enum type is scanned once. Returns null when nothing accepts the
			// class; callers then try a nested interface or throw.
			BaseValue<?> result = this.classCache.get(clazz);
			if (result == null) {
				for (final BaseValue<?> type : this.valueTypes) {
					if (type.isSupported(clazz)) {
						result = type;
						this.classCache.put(clazz, type);
						break;
					}
				}
			}
			return UnsafeCast.cast(result);
		}
	}

	static {
		// This code depends on the Java version:
		if (OsUtils.getJavaVersion() < 9) {
			// Before Java 9, this opens Lookup's private (Class, int) constructor to get a lookup
			// with private access to the interface, which unreflectSpecial needs to call a default
			// method's body.
			PropertyConfig.DEF_VALUE_LOOKUP_SUPPLIER = new ILookupSupplier() {
				@Override
				public Lookup get(final Class<?> declaringClass) throws ReflectiveOperationException {
					final Constructor<Lookup> constructor = Lookup.class.getDeclaredConstructor(Class.class, int.class);
					constructor.setAccessible(true);
					return constructor.newInstance(declaringClass, Lookup.PRIVATE);
				}
			};
		} else {
			PropertyConfig.DEF_VALUE_LOOKUP_SUPPLIER = new ILookupSupplier() {
				@Override
				public Lookup get(final Class<?> declaringClass) throws ReflectiveOperationException {
					// privateLookupIn throws IllegalAccessException when the interface's module is
					// not open to this module.
					final Lookup lookup = MethodHandles.privateLookupIn(declaringClass, MethodHandles.lookup());
					return lookup.in(declaringClass);
				}
			};
		}
	}

	private interface ILookupSupplier {
		Lookup get(Class<?> declaringClass) throws ReflectiveOperationException;
	}

	/**
	 * Must stay without an initializer, because an initializer here would run after the static
	 * block above and overwrite the chosen supplier.
	 */
	private static ILookupSupplier DEF_VALUE_LOOKUP_SUPPLIER;

	/**
	 * Shared with every nested configuration and map value created from this proxy.
	 */
	private final PropertyHelper.IPropertyStore store;
	private final Class<?> configInterfaceClass;
	private final String subSectionName;
	private final TypeList typeList;
	private final Collection<PropertyHelper.ICustomGetter<?>> customGetters;

	/**
	 * Each instance gets its own validator and TypeList. MapValue is added last because, as an
	 * inner class, it needs this instance.
	 */
	PropertyConfig(final Class<?> configInterface, final PropertyHelper.IPropertyStore store, final String subSectionName,
			final Collection<PropertyHelper.ICustomGetter<?>> customGetters) {
		this.store = store;
		this.configInterfaceClass = configInterface;
		this.subSectionName = subSectionName;
		this.customGetters = Unmodifiable.copy(customGetters);
		final IPropertyValidator validator = new PropertyValidation(PropertyHelper.isAllowedToExceedMinMaxLimits());
		this.typeList = new TypeList(validator);
		this.typeList.addType(new MapValue(validator));
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		final String methodName = method.getName();
		// Matched by name alone, before the annotation check, so any interface method named
		// toString, equals or hashCode is answered here.
		if ("toString".equals(methodName)) {
			return this.toString();
		}
		if ("equals".equals(methodName)) {
			// Proxies are equal only to themselves, consistent with the identity hash below.
			return proxy == args[0];
		}
		if ("hashCode".equals(methodName)) {
			return System.identityHashCode(proxy);
		}
		// The default body runs bound to the proxy, so its calls to other interface methods come
		// back through invoke.
		if (method.isDefault()) {
			final Class<?> declaringClass = method.getDeclaringClass();
			final Lookup defValueLookup = DEF_VALUE_LOOKUP_SUPPLIER.get(declaringClass);
			return defValueLookup.unreflectSpecial(method, declaringClass).bindTo(proxy).invokeWithArguments(args);
		}
		Preconditions.checkArgument(method.isAnnotationPresent(Property.class),
				"Method '%s' in interface '%s' should be marked with @Property annotation", methodName, this.configInterfaceClass.getName());
		// Zero parameters means getter; anything else is treated as a setter, which then insists
		// on exactly one.
		if (method.getParameterTypes().length == 0) {
			return this.invokeGetter(method);
		} else {
			return this.invokeSetter(method, args);
		}
	}

	@Override
	public Class<?> getConfigInterfaceClass() {
		return this.configInterfaceClass;
	}

	@Override
	public String getSubSectionName() {
		return this.subSectionName;
	}

	@Override
	public TypeList getTypeList() {
		return this.typeList;
	}

	@Override
	public PropertyHelper.IPropertyStore getStore() {
		return this.store;
	}

	private Object invokeGetter(final Method method) {
		final Property property = method.getAnnotation(Property.class);
		final Class<?> methodReturnType = method.getReturnType();
		final String name = getName(method, property);
		// subSectionName ends with a dot for nested configurations, so a nested "db." plus "port"
		// gives the key "db.port".
		final String fullPropertyName = this.subSectionName + name;
		final ValueData valueData = new ValueData(fullPropertyName, method.getGenericReturnType(), property);
		// Custom getters are checked before the built-in converters, so they can take over types
		// such as int. The string they receive may be null when nothing is stored and there is no
		// default.
		for (final PropertyHelper.ICustomGetter<?> getter : this.customGetters) {
			if (getter.isSupported(methodReturnType)) {
				final String stringValue = this.getStringValue(valueData);
				return getter.convert(stringValue, methodReturnType);
			}
		}
		return this.invokeDefaultGetter(valueData, method);
	}

	private Object invokeDefaultGetter(final ValueData valueData, final Method method) {
		final String methodName = method.getName();
		// Reduces a generic return type to its raw class, so Map<String, Integer> resolves to Map
		// and reaches MapValue.
		final Class<?> methodReturnType = (Class<?>) (valueData.type instanceof Class<?> ? valueData.type
				: ((ParameterizedType) valueData.type).getRawType());
		final BaseValue<?> type = this.typeList.getType(methodReturnType);
		if (type != null) {
			final String stringValue = this.getStringValue(valueData);
			// Maps are exempt because their content comes from sub-keys, not a single string.
			if (stringValue == null && !type.nullValueAllowed()) {
				final String error = String.format("No value for method '%s' in interface '%s' (%s).", methodName,
						this.configInterfaceClass.getName(), valueData.key);
				throw new IllegalArgumentException(error);
			} else {
				return type.fromString(stringValue, valueData);
			}
		} else if (methodReturnType.isInterface() && !Map.class.isAssignableFrom(methodReturnType)) {
			return this.getAsConfigInstance(methodReturnType, valueData.key);
		} else {
			final String error = String.format("Method '%s' in interface '%s' has unsupported return type '%s'.", methodName,
					this.configInterfaceClass.getName(), methodReturnType.getName());
			throw new IllegalArgumentException(error);
		}
	}

	private Object invokeSetter(final Method method, final Object[] args) {
		final Property property = method.getAnnotation(Property.class);
		final Class<?>[] parameterTypes = method.getParameterTypes();
		Preconditions.checkArgument(parameterTypes.length == 1, "Setter method may only have one argument");
		Preconditions.checkArgument(args.length == 1, "Calling setter with more than one argument");
		final String name = getName(method, property);
		final Class<?> paramType = parameterTypes[0];
		final BaseValue<?> type = this.typeList.getType(paramType);
		if (type != null) {
			// The converter validates before anything is stored. The ValueData key here is the
			// bare name, without the sub-section prefix.
			final String stringValue = type.toString(args[0], new ValueData(name, paramType, property));
			this.setStringValue(name, stringValue);
		} else {
			final String parameterTypeName = paramType.getSimpleName();
			final String error = "Method '" + method.getName() + "' in interface '" + this.configInterfaceClass.getSimpleName()
					+ "' has unsupported argument type '" + parameterTypeName + "'";
			throw new IllegalArgumentException(error);
		}
		return null;
	}

	/**
	 * Ensures the child prefix ends with a dot, and passes this store and these custom getters on
	 * to the child proxy.
	 */
	private <T> T getAsConfigInstance(final Class<T> interfaceClass, final String baseName) {
		final String correctedBaseName = baseName.endsWith(".") ? baseName : baseName + ".";
		return PropertyHelper.newInstance(interfaceClass, this.store, correctedBaseName, this.customGetters);
	}

	/**
	 * Returns the store value first, then the annotation default unless it is the NO_DEFAULT
	 * marker, and otherwise null. With a null annotation, only the store is consulted.
	 */
	private String getStringValue(final ValueData valueData) {
		final Property property = valueData.property;
		final String value = this.store.getValue(valueData.key, property);
		if (value != null) {
			return value;
		}
		if (property != null) {
			final String defaultValue = property.defaultValue();
			if (!Property.NO_DEFAULT.equals(defaultValue)) {
				return defaultValue;
			}
		}
		return null;
	}

	private void setStringValue(final String propertyKeyName, final String propertyValueString) {
		this.store.setProperty(this.subSectionName + propertyKeyName, propertyValueString);
	}

	/**
	 * A non-empty annotation name wins. Otherwise a leading get, set, has or is is stripped by
	 * text alone and the first remaining letter lowercased: getMaxSize gives maxSize, isEnabled
	 * gives enabled. A method named exactly get leaves an empty string, and charAt(0) then throws.
	 */
	static String getName(final Method method, final Property property) {
		if (property != null) {
			final String result = property.name();
			if (!result.isEmpty()) {
				return result;
			}
		}
		String result = method.getName();
		if (result.startsWith("get") || result.startsWith("set") || result.startsWith("has")) {
			result = result.substring(3);
		} else if (result.startsWith("is")) {
			result = result.substring(2);
		}
		return "" + Character.toLowerCase(result.charAt(0)) + result.subSequence(1, result.length());
	}
}
