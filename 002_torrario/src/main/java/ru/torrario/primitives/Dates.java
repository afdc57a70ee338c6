/*
 * Parses and formats dates with formatters bound to a fixed +03:00 offset, converting between
 * text, Instants, java.util.Date and epoch milliseconds. asInstant is the one parse path shared by
 * asDate and asMilliseconds. Further helpers move a Date's wall-clock time to another zone or
 * truncate it.
 */
package ru.torrario.primitives;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalUnit;
import java.util.Date;

public abstract class Dates {

    public static final ZoneOffset TIMEZONE_UTC = ZoneOffset.UTC;
    /**
     * A fixed offset with no daylight-saving rules, unlike a region ZoneId.
     */
    public static final ZoneOffset TIMEZONE_MSK = ZoneOffset.ofHours(3);

    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(TIMEZONE_MSK);
    /**
     * The bracketed time part is optional, so this formatter accepts a date alone or a date
     * followed by hours, minutes and seconds. Both formatters carry the +03:00 zone, which lets
     * them format Instants and tells asInstant how to read what they parse.
     */
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy[ HH:mm:ss]").withZone(TIMEZONE_MSK);

    protected Dates() {
    }

    private static Instant asInstant(DateTimeFormatter formatter, String value) {
        // Null and whitespace-only input both become empty and yield null; text that doesn't fit
        // the formatter makes parse throw DateTimeParseException.
        String trimmed = CharMatcher.whitespace().trimFrom(Strings.nullToEmpty(value));

        if (Strings.isNullOrEmpty(trimmed)) return null;
        TemporalAccessor temporal = formatter.parse(trimmed);

        LocalDate date = temporal.query(TemporalQueries.localDate());
        LocalTime time = temporal.query(TemporalQueries.localTime());
        LocalDateTime parsed = null;
        // A date without a time is taken as midnight. The local value is then placed in the
        // formatter's zone, so the formatter must carry one.
        if (date != null && time != null) {
            parsed = LocalDateTime.of(date, time);
        } else if (date != null) {
            parsed = date.atStartOfDay();
        }

        return parsed != null ? parsed.atZone(formatter.getZone()).toInstant() : null;
    }

    public static Date asDate(DateTimeFormatter formatter, String value) {
        Instant instant = asInstant(formatter, value);
        if (instant != null) {
            return Date.from(instant);
        } else {
            return null;
        }
    }

    public static Long asMilliseconds(DateTimeFormatter formatter, String value) {
        Instant instant = asInstant(formatter, value);
        if (instant != null) {
            return instant.toEpochMilli();
        } else {
            return null;
        }
    }

    public static String asString(DateTimeFormatter formatter, Date date) {
        return date != null ? formatter.format(date.toInstant()) : null;
    }

    public static String asString(DateTimeFormatter formatter, Long date) {
        // Zero and negative millisecond values are treated like null and give null.
        return date != null && date > 0 ? formatter.format(Instant.ofEpochMilli(date)) : null;
    }

    /**
     * Keeps the wall-clock reading and swaps the zone, so the instant moves: 12:00 read in UTC
     * becomes 12:00 at +03:00, which is 09:00 UTC.
     */
    public static Date convertZones(Date date, ZoneId from, ZoneId to) {
        if (date != null) {
            return Date.from(
                    Instant.from(
                            ZonedDateTime.ofInstant(date.toInstant(), from).withZoneSameLocal(to)
                    )
            );
        } else {
            return null;
        }
    }

    /**
     * Truncation runs on the UTC time line, so DAYS gives UTC midnight, which is 03:00 at +03:00.
     * Instant rejects units longer than a day.
     */
    public static Date truncate(Date source, TemporalUnit unit) {
        return Date.from(
                source.toInstant().truncatedTo(unit)
        );
    }
}
