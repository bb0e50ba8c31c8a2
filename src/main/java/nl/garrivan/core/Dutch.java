/*
 * Defines the Dutch locale, the Amsterdam time zone and three formatters for day-month-year dates
 * with optional time. All three are built from one shared builder, so each formatter captures the
 * builder's patterns up to the moment toFormatter is called.
 */
package nl.garrivan.core;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

public final class Dutch {
	public static final String DATE_FORMAT_STRING = "d-M-yyyy";
	public static final String TIME_FORMAT_STRING = "H:mm";
	public static final Locale LOCALE = Locale.of("nl", "NL");
	public static final ZoneId ZONE_ID = ZoneId.of("Europe/Amsterdam");
	public static final DateTimeFormatter DATETIME_FORMAT;
	public static final DateTimeFormatter DATETIMESECONDS_FORMAT;
	public static final DateTimeFormatter DATE_FORMAT;

	private Dutch() {}

	static {
		final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().appendPattern(Dutch.DATE_FORMAT_STRING);
		DATE_FORMAT = builder.toFormatter(Dutch.LOCALE);
		// Extends the date pattern with an optional comma, then a space and hour:minutes.
		// DATE_FORMAT was already created from the builder and keeps the date-only pattern.
		builder.optionalStart().appendPattern(",").optionalEnd().appendPattern(" " + Dutch.TIME_FORMAT_STRING);
		DATETIME_FORMAT = builder.toFormatter(Dutch.LOCALE);
		// The optional section opened here is never closed explicitly. toFormatter ends it, so
		// seconds may be present or absent.
		DATETIMESECONDS_FORMAT = builder.optionalStart().appendPattern(":ss").toFormatter(Dutch.LOCALE);
	}
}
