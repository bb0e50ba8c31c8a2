/*
 * Tests config instances that PropertyHelper builds from annotated interfaces: each kind of value
 * read from a file, setters writing back into Properties within limits, validation errors gathered
 * into one exception, a global switch that lets values exceed min and max, globally registered
 * custom getters, and a custom IPropertyStore with a key prefix. The switch and the custom getters
 * are static state, so each test that changes them restores the default in a finally block to keep
 * other tests unaffected.
 */
package nl.garrivan.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nl.garrivan.core.config.PropertyValidation.PropertyValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyHelperTest {
	enum Mode {
		FAST, SLOW
	}

	/**
	 * Used nested under AppConfig.getDb, where host is read from "db.host", and alone with the
	 * "sub." prefix in the custom store test.
	 */
	interface Db {
		@Property(name = "host")
		String getHost();

		@Property(name = "host")
		void setHost(String host);
	}

	interface AppConfig {
		@Property(name = "name")
		String getName();

		@Property(name = "count", min = "1", max = "10")
		int getCount();

		@Property(name = "count", min = "1", max = "10")
		void setCount(int count);

		@Property(name = "size")
		long getSize();

		@Property(name = "ratio")
		double getRatio();

		@Property(name = "enabled")
		boolean isEnabled();

		@Property(name = "mode")
		Mode getMode();

		@Property(name = "greeting", defaultValue = "hello")
		String getGreeting();

		@Property(name = "db")
		Db getDb();

		/**
		 * Built from the keys under "labels.", with the prefix removed: labels.x=1 and labels.y=2
		 * give {x=1, y=2}.
		 */
		@Property(name = "labels")
		Map<String, String> getLabels();

		@Property(name = "ports", defaultValue = "a")
		Map<String, Integer> getPorts();

		@Property(name = "weights")
		Map<String, Double> getWeights();

		/**
		 * Called through the generated instance, it combines two properties into "app SLOW".
		 */
		default String getTitle() {
			return getName() + " " + getMode();
		}
	}

	/**
	 * Each getter fails in its own way: "missing" has no key and no default, range 9 is above max
	 * 5, and "abc" does not match [A-Z]+.
	 */
	interface Bad {
		@Property(name = "missing")
		String getMissing();

		@Property(name = "range", max = "5")
		int getRange();

		@Property(name = "code", pattern = "[A-Z]+")
		String getCode();
	}

	interface Timed {
		@Property(name = "timeout")
		Duration getTimeout();
	}

	/**
	 * Size exceeds Integer.MAX_VALUE, so the long getter must read the value without int overflow;
	 * greeting is absent so its default applies.
	 */
	private static final String APP = "name=app\ncount=3\nsize=5000000000\nratio=0.5\nenabled=true\nmode=SLOW\n"
			+ "db.host=localhost\nlabels.x=1\nlabels.y=2\nports.a=1\nweights.w=0.25\n";

	@TempDir
	Path dir;

	private static Properties properties(final String text) throws IOException {
		final Properties properties = new Properties();
		properties.load(new StringReader(text));
		return properties;
	}

	@Test
	void loadsEachKindOfValueFromFile() throws IOException {
		final Path file = Files.writeString(dir.resolve("app.properties"), APP);
		final AppConfig config = PropertyHelper.newPropertyConfigInstance(AppConfig.class, file.toString());
		assertEquals("app", config.getName());
		assertEquals(3, config.getCount());
		assertEquals(5000000000L, config.getSize());
		assertEquals(0.5, config.getRatio());
		assertTrue(config.isEnabled());
		assertEquals(Mode.SLOW, config.getMode());
		assertEquals("hello", config.getGreeting());
		assertEquals("localhost", config.getDb().getHost());
		assertEquals(Map.of("x", "1", "y", "2"), config.getLabels());
		assertEquals(Map.of("a", 1), config.getPorts());
		assertEquals(Map.of("w", 0.25), config.getWeights());
		assertEquals("app SLOW", config.getTitle());
		// A set holding the same instance twice has one element, so equals and hashCode agree for
		// the instance; the nested Db instance is not equal to it.
		assertEquals(Set.of(config), new HashSet<>(List.of(config, config)));
		assertNotEquals(config, config.getDb());
	}

	@Test
	void setterWritesBackWithinLimits() throws IOException {
		final Properties properties = properties(APP);
		final AppConfig config = PropertyHelper.newPropertyConfigInstance(AppConfig.class, properties);
		config.setCount(7);
		assertEquals("7", properties.getProperty("count"));
		// 11 is above max 10, and the stored "7" stays, so the value is checked before it is
		// written.
		assertThrows(IllegalArgumentException.class, () -> config.setCount(11));
		assertEquals("7", properties.getProperty("count"));
	}

	@Test
	void creationNamesEachBadProperty() throws IOException {
		final PropertyValidationException e = assertThrows(PropertyValidationException.class,
				() -> PropertyHelper.newPropertyConfigInstance(Bad.class, properties("range=9\ncode=abc")));
		// All three errors come in one exception whose message starts with their count and names
		// each property followed by " for".
		assertTrue(e.getMessage().startsWith("3 error(s)"), e.getMessage());
		for (final String name : new String[] {"missing for", "range for", "code for"}) {
			assertTrue(e.getMessage().contains(name), e.getMessage());
		}
		final Properties valid = properties("missing=x\nrange=9\ncode=ABC");
		// Only range is still invalid here, and that alone makes creation fail.
		assertThrows(PropertyValidationException.class, () -> PropertyHelper.newPropertyConfigInstance(Bad.class, valid));
		// With the static switch on, 9 is accepted despite max 5.
		PropertyHelper.setAllowToExceedMinMaxLimits(true);
		try {
			assertEquals(9, PropertyHelper.newPropertyConfigInstance(Bad.class, valid).getRange());
		} finally {
			PropertyHelper.setAllowToExceedMinMaxLimits(false);
		}
	}

	@Test
	void customGetterConvertsUntilCleared() throws IOException {
		PropertyHelper.registerCustomGetter(new PropertyHelper.ICustomGetter<Duration>() {
			@Override
			public boolean isSupported(final Class<?> type) {
				return type == Duration.class;
			}

			@Override
			public String getPattern() {
				return "";
			}

			@Override
			public Duration convert(final String propertyValue, final Class<?> returnType) {
				return Duration.parse(propertyValue);
			}
		});
		final Properties properties = properties("timeout=PT5S");
		try {
			assertEquals(Duration.ofSeconds(5), PropertyHelper.newPropertyConfigInstance(Timed.class, properties).getTimeout());
		} finally {
			PropertyHelper.clearCustomGetters();
		}
		// Once the getters are cleared, Duration has no conversion and creation fails validation.
		assertThrows(PropertyValidationException.class, () -> PropertyHelper.newPropertyConfigInstance(Timed.class, properties));
	}

	@Test
	void customStoreWithSubSection() {
		final Map<String, String> values = new HashMap<>(Map.of("sub.host", "db1"));
		final PropertyHelper.IPropertyStore store = new PropertyHelper.IPropertyStore() {
			@Override
			public String getValue(final String propertyName, final Property property) {
				return values.get(propertyName);
			}

			@Override
			public void setProperty(final String propertyName, final String propertyValue) {
				values.put(propertyName, propertyValue);
			}

			@Override
			public boolean containsKey(final String key) {
				return values.containsKey(key);
			}

			@Override
			public Collection<String> getKeys() {
				return values.keySet();
			}
		};
		// The prefix is put before each property name for both read and write, so host maps to
		// "sub.host".
		final Db db = PropertyHelper.newPropertyConfigInstance(Db.class, store, "sub.");
		assertEquals("db1", db.getHost());
		db.setHost("db2");
		assertEquals(Map.of("sub.host", "db2"), values);
	}
}
