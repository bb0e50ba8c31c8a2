/*
 * Validates configuration proxies made by PropertyHelper and holds the range and pattern checks
 * behind property values. validateConfiguration builds a Validator around the proxy's invocation
 * handler. The Validator calls every annotated getter through that handler and records each
 * exception it raises as a failure. It also descends into returned values, and into the values of
 * a returned Map, that are proxies themselves. All failures are joined into one
 * PropertyValidationException. The typed validate overloads check the Property annotation's min,
 * max and pattern, and a constructor flag can turn off the min/max checks.
 */
package nl.garrivan.core.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.garrivan.core.Preconditions;
import nl.garrivan.core.collection.Unmodifiable;

final class PropertyValidation implements IPropertyValidator {
    /**
     * When true, the numeric and Map overloads skip every min/max check; the String pattern check
     * still runs.
     */
    private final boolean isAllowedToExceedMinMaxLimits;

    static final class ValidationFailureInfo {
        private final String message;

        ValidationFailureInfo(Method method, String propertyName, Throwable cause) {
            // An empty property name drops the prefix, so the message becomes "<method>: <cause>"
            // instead of "db.port for <method>: <cause>".
            String msg = "".equals(propertyName) ? "" : propertyName + " for ";
            msg += method + ": " + cause;
            message = msg;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class PropertyValidationException extends IllegalArgumentException {
        PropertyValidationException(String message) {
            super(message);
        }
    }

    PropertyValidation(final boolean isAllowedToExceedMinMaxLimits) {
        this.isAllowedToExceedMinMaxLimits = isAllowedToExceedMinMaxLimits;
    }

    /**
     * Collects the failures of all property getters of a config proxy, descending into nested config proxies.
     */
    private static class Validator {
        private final InvocationHandler ih;
        private final IPropertyConfig pc;
        /**
         * Each nested Validator has its own list, and its result is merged into this one by
         * validateValue.
         */
        private final List<ValidationFailureInfo> failures = new ArrayList<>();

        Validator(Object configInstance) {
            Objects.requireNonNull(configInstance);
            if (!Proxy.isProxyClass(configInstance.getClass())) {
                throw new PropertyValidationException("Config instance must be a PropertyHelper created proxy class");
            }
            // getHandler has already checked that the handler is an IPropertyConfig, so ih and pc
            // are the same object seen through two types.
            ih = Validator.getHandler(configInstance);
            pc = (IPropertyConfig) ih;
        }

        private List<ValidationFailureInfo> validate() {
            // Clearing first means a second call on the same Validator does not report earlier
            // failures again.
            failures.clear();
            Class<?> configInterfaceClass = pc.getConfigInterfaceClass();
            for (Method method : PropertyHelper.getPropertyGetters(configInterfaceClass)) {
                Property property = method.getAnnotation(Property.class);
                // Plain concatenation: subsection "db." and name "port" give "db.port".
                String propertyName = pc.getSubSectionName() + property.name();
                // Static and default methods are recorded as failures and never invoked.
                if (!isValidMethod(method, propertyName)) {
                    continue;
                }
                try {
                    validateMethod(method);
                } catch (Exception e) {
                    failures.add(new ValidationFailureInfo(method, propertyName, e));
                } catch (Throwable e) {
                    failures.add(new ValidationFailureInfo(method, propertyName, new RuntimeException(e)));
                }
            }
            return Unmodifiable.copy(failures);
        }

        private void validateMethod(Method method) throws Throwable {
            // The getter is called with no arguments, as every property getter takes none.
            // Anything it throws reaches the catch blocks in validate.
            Object result = ih.invoke(pc, method, new Object[] {});
            // For a Map result only the values are inspected; keys are never descended into.
            if (result instanceof Map) {
                for (Object value : ((Map) result).values()) {
                    failures.addAll(validateValue(value));
                }
            } else {
                failures.addAll(validateValue(result));
            }
        }

        private Collection<? extends ValidationFailureInfo> validateValue(Object value) {
            // A nested proxy whose handler is not an IPropertyConfig makes the new Validator
            // throw. That exception is caught in validate and recorded against the outer getter.
            if (value != null && Proxy.isProxyClass(value.getClass())) {
                return new Validator(value).validate();
            }
            return Collections.emptyList();
        }

        private boolean isValidMethod(Method method, String propertyName) {
            if (Modifier.isStatic(method.getModifiers())) {
                failures.add(new ValidationFailureInfo(method, propertyName,
                        new IllegalArgumentException("@Property annonation not valid for static method.")));
                return false;
            }
            if (method.isDefault()) {
                failures.add(new ValidationFailureInfo(method, propertyName,
                        new IllegalArgumentException("@Property annonation not valid for default method.")));
                return false;
            }
            return true;
        }

        private static InvocationHandler getHandler(Object configInstance) {
            InvocationHandler ih = Proxy.getInvocationHandler(configInstance);
            if (!(ih instanceof IPropertyConfig)) {
                throw new PropertyValidationException("Config instance must be a PropertyHelper created proxy class");
            }
            return ih;
        }
    }

    @Override
    public void validateConfiguration(Object configInstance) {
        // With two failures the message reads "2 error(s) validating configuration instance: "
        // followed by each message on its own new line.
        List<ValidationFailureInfo> infos = new Validator(configInstance).validate();
        if (infos.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ValidationFailureInfo info : infos) {
            sb.append("\n").append(info.getMessage());
        }
        throw new PropertyValidationException(infos.size() + " error(s) validating configuration instance: " + sb);
    }

    boolean isAllowedToExceedMinMaxLimits() {
        return isAllowedToExceedMinMaxLimits;
    }

    @Override
    public double validate(String propertyName, double value, Property property) {
        // A null annotation returns the value unchecked. Both bounds are inclusive and max is
        // tested first: with max "10", a value of 10 passes and 11 fails with "Value '11' is out
        // of range for <name>". A limit that does not parse as a double throws
        // NumberFormatException.
        if (!isAllowedToExceedMinMaxLimits && property != null) {
            if (!isNullOrEmpty(property.max())) {
                double maxValue = Double.parseDouble(property.max());
                Preconditions.checkArgument(value <= maxValue, getErrorMessage(propertyName, value));
            }
            if (!isNullOrEmpty(property.min())) {
                double minValue = Double.parseDouble(property.min());
                Preconditions.checkArgument(value >= minValue, getErrorMessage(propertyName, value));
            }
        }
        return value;
    }

    @Override
    public int validate(String propertyName, int value, Property property) {
        // Limits go through Integer.parseInt, so a limit such as "2.5" throws
        // NumberFormatException instead of being compared.
        if (!isAllowedToExceedMinMaxLimits && property != null) {
            if (!isNullOrEmpty(property.max())) {
                int maxValue = Integer.parseInt(property.max());
                Preconditions.checkArgument(value <= maxValue, getErrorMessage(propertyName, value));
            }
            if (!isNullOrEmpty(property.min())) {
                int minValue = Integer.parseInt(property.min());
                Preconditions.checkArgument(value >= minValue, getErrorMessage(propertyName, value));
            }
        }
        return value;
    }

    @Override
    public long validate(String propertyName, long value, Property property) {
        if (!isAllowedToExceedMinMaxLimits && property != null) {
            if (!isNullOrEmpty(property.max())) {
                long maxValue = Long.parseLong(property.max());
                Preconditions.checkArgument(value <= maxValue, getErrorMessage(propertyName, value));
            }
            if (!isNullOrEmpty(property.min())) {
                long minValue = Long.parseLong(property.min());
                Preconditions.checkArgument(value >= minValue, getErrorMessage(propertyName, value));
            }
        }
        return value;
    }

    @Override
    public String validate(String propertyName, String value, Property property) {
        // String.matches requires the whole value to match, so pattern "[0-9]+" accepts "42" but
        // rejects "42a". A null value with a non-empty pattern fails on value.matches.
        String pattern = property == null ? null : property.pattern();
        if (!isNullOrEmpty(pattern)) {
            Preconditions.checkArgument(value.matches(pattern),
                    "Value '%s' does not match with regex pattern '%s' for '%s'.", value, pattern, propertyName);
        }
        return value;
    }

    @Override
    public <K, V> Map<K, V> validate(String propertyName, Map<K, V> value, Property property) {
        // Limits here bound the number of entries. With min "2", a one-entry map fails with "Map
        // must contain at least 2 elements for <name>, found 1". A negative min fails the check
        // whatever the map size.
        if (!isAllowedToExceedMinMaxLimits) {
            if (!(property.min().isEmpty())) {
                int min = Integer.parseInt(property.min());
                Preconditions.checkArgument(min >= 0 && value.size() >= min,
                        "Map must contain at least %d elements for %s, found %d.", min, propertyName, value.size());
            }

            if (!(property.max().isEmpty())) {
                int max = Integer.parseInt(property.max());
                Preconditions.checkArgument(max < Integer.MAX_VALUE && value.size() <= max,
                        "Map must contain at most %d elements for %s, found %d.", max, propertyName, value.size());
            }
        }
        return value;
    }

    private static String getErrorMessage(String propertyName, Object value) {
        return "Value '" + value + "' is out of range for " + propertyName;
    }

    /**
     * Null and empty are both treated as "no constraint", which covers a missing annotation in the
     * String overload.
     */
    private static boolean isNullOrEmpty(String value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

}
