/* Stand-in for the PLM platform: parsing of dates in the forms the database writes. */
package matrix.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

	private static final DateTimeFormatter[] ZONED_FORMS = {
		DateTimeFormatter.ofPattern("yyyy/M/d@H:mm:ss z", Locale.ENGLISH),
		DateTimeFormatter.ofPattern("M/d/yyyy@H:mm:ss z", Locale.ENGLISH),
		DateTimeFormatter.ofPattern("EEE MMM d H:mm:ss z yyyy", Locale.ENGLISH)
	};

	private static final DateTimeFormatter[] LOCAL_FORMS = {
		DateTimeFormatter.ISO_LOCAL_DATE_TIME,
		DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.ENGLISH),
		DateTimeFormatter.ofPattern("yyyy/M/d H:mm:ss", Locale.ENGLISH)
	};

	/** Parses ISO-8601 and a few common forms; times without a zone are UTC. Null when no form fits. */
	public static Date parseGeneric(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			// next form
		}
		for (DateTimeFormatter form : ZONED_FORMS) {
			try {
				return Date.from(ZonedDateTime.parse(text, form).toInstant());
			} catch (DateTimeParseException e) {
				// next form
			}
		}
		for (DateTimeFormatter form : LOCAL_FORMS) {
			try {
				return Date.from(LocalDateTime.parse(text, form).toInstant(ZoneOffset.UTC));
			} catch (DateTimeParseException e) {
				// next form
			}
		}
		try {
			return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
