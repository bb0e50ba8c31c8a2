/*
 * Checks that the Dutch formats parse day-month-year dates with an unpadded hour, that the
 * date-time format reads with or without a comma after the date, and that it prints the comma
 * form.
 */
package nl.garrivan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DutchTest {
	@Test
	void parsesAndPrintsDutchDates() {
		final LocalDateTime time = LocalDateTime.of(2026, 12, 10, 9, 5);
		assertEquals(time.toLocalDate(), LocalDate.parse("10-12-2026", Dutch.DATE_FORMAT));
		assertEquals(time, LocalDateTime.parse("10-12-2026 9:05", Dutch.DATETIME_FORMAT));
		// Both spellings parse to the same time, but formatting, checked below, writes only the
		// comma form.
		assertEquals(time, LocalDateTime.parse("10-12-2026, 9:05", Dutch.DATETIME_FORMAT));
		assertEquals(time.withSecond(7), LocalDateTime.parse("10-12-2026, 9:05:07", Dutch.DATETIMESECONDS_FORMAT));
		assertEquals("10-12-2026, 9:05", Dutch.DATETIME_FORMAT.format(time));
	}
}
