/*
 * Checks date handling in three places. DateUtil formats and parses day.month.year patterns, gives
 * inclusive period bounds down to the millisecond, and builds intervals. Dates parses and formats
 * in Moscow time. TimeIntervalUtils converts duration text to milliseconds and back. Expected
 * values built with GregorianCalendar use the default time zone, while the Dates checks compare
 * UTC instants.
 */
package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import java.text.ParseException;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.testng.annotations.Test;

import ru.torrario.primitives.Dates;
import ru.torrario.util.core.date.DateInterval;
import ru.torrario.util.core.date.DateTimeInterval;
import ru.torrario.util.core.date.DateUtil;

public class DatesTest {

    /**
     * Months are zero-based Calendar constants. Milliseconds are set separately because this
     * constructor takes none.
     */
    private static Date date(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }

    @Test
    public void dateUtilFormatsParsesAndBounds() throws ParseException {
        Date moment = date(2024, Calendar.FEBRUARY, 10, 15, 30, 20, 500);
        assertEquals(DateUtil.formatDateTime(moment), "10.02.2024 15:30:20");
        assertEquals(DateUtil.formatDate(moment, "yyyy/MM"), "2024/02");
        // The date-time format has no milliseconds, so parsing its output gives 0 ms, not the
        // original 500.
        assertEquals(DateUtil.parseDateTime("10.02.2024 15:30:20"), date(2024, Calendar.FEBRUARY, 10, 15, 30, 20, 0));
        // Text in a year-first, dash-separated layout does not fit the date pattern and must be
        // rejected.
        assertThrows(ParseException.class, () -> DateUtil.parseDate("2024-02-10"));

        DateInterval day = DateUtil.truncateDay(moment);
        assertEquals(day.first, date(2024, Calendar.FEBRUARY, 10, 0, 0, 0, 0));
        // The day's end is inclusive, at 23:59:59.999, not the next midnight.
        assertEquals(day.second, date(2024, Calendar.FEBRUARY, 10, 23, 59, 59, 999));

        Pair<Date, Date> month = DateUtil.getBoundsOf(moment, Calendar.MONTH);
        assertEquals(month.first, date(2024, Calendar.FEBRUARY, 1, 0, 0, 0, 0));
        // The month's end follows the calendar: this February is in a leap year, so it ends on the
        // 29th.
        assertEquals(month.second, date(2024, Calendar.FEBRUARY, 29, 23, 59, 59, 999));
        Pair<Date, Date> year = DateUtil.getBoundsOf(moment, Calendar.YEAR);
        assertEquals(year.second, date(2024, Calendar.DECEMBER, 31, 23, 59, 59, 999));
        // Only whole calendar periods are supported; millisecond bounds throw.
        assertThrows(UnsupportedOperationException.class, () -> DateUtil.getBoundsOf(moment, Calendar.MILLISECOND));

        DateInterval interval = new DateInterval("01.01.2024", "31.01.2024", DateUtil.DATE_PATTERN);
        // The first and last day of a 31-day month parse to start-of-day instants exactly 30 days
        // apart, so this constructor does not push the end to 23:59:59.999.
        assertEquals(interval.second.getTime() - interval.first.getTime(), 30L * 24 * 3600 * 1000);
        DateTimeInterval timeInterval = new DateTimeInterval("01.01.2024 10:00:00", "01.01.2024 10:00:05", DateUtil.DATE_TIME_PATTERN);
        assertEquals(timeInterval.second.getTime() - timeInterval.first.getTime(), 5000L);
    }

    @Test
    public void primitivesDatesWorkInMoscowTime() {
        Date parsed = Dates.asDate(Dates.FORMATTER_TIME, "10.02.2024 03:00:00");
        // 03:00 in Moscow (UTC+3) is 00:00 UTC. Date-only text is also accepted, as midnight
        // Moscow time, which is 21:00 UTC on the previous day.
        assertEquals(parsed.toInstant().toString(), "2024-02-10T00:00:00Z");
        assertEquals(Dates.asDate(Dates.FORMATTER_TIME, "10.02.2024").toInstant().toString(), "2024-02-09T21:00:00Z");
        assertEquals(Dates.asString(Dates.FORMATTER_DATE, parsed), "10.02.2024");
        // A zero timestamp formats as null, not as the epoch date.
        assertEquals(Dates.asString(Dates.FORMATTER_DATE, 0L), null);
        // Keeps the wall-clock reading and changes the zone, so 03:00 Moscow becomes 03:00 UTC,
        // three hours later as an instant.
        assertEquals(Dates.convertZones(parsed, Dates.TIMEZONE_MSK, ZoneOffset.UTC).toInstant().toString(), "2024-02-10T03:00:00Z");
        // Truncation works in UTC: the instant is already 00:00Z, so it stays the same instead of
        // moving back to Moscow midnight.
        assertEquals(Dates.truncate(parsed, ChronoUnit.DAYS).toInstant().toString(), "2024-02-10T00:00:00Z");
    }

    @Test
    public void timeIntervalsParseAndDescribe() throws ParseException {
        // "15 min." is 15 × 60,000 = 900,000 ms, and "2h" is 2 × 3,600,000 = 7,200,000. A bare
        // number is read as milliseconds, and the sign is kept.
        assertEquals(TimeIntervalUtils.parseMilliseconds("15 min."), 900000L);
        assertEquals(TimeIntervalUtils.parseMilliseconds("5ms"), 5L);
        assertEquals(TimeIntervalUtils.parseMilliseconds("2h"), 7200000L);
        assertEquals(TimeIntervalUtils.parseMilliseconds("-1"), -1L);
        assertThrows(ParseException.class, () -> TimeIntervalUtils.parseMilliseconds("5 fortnights"));
        assertThrows(ParseException.class, () -> TimeIntervalUtils.parseMilliseconds(null));

        // The unit is the largest one that divides the value evenly, and days take a plural.
        // 90,000 ms stays "90 sec" rather than 1.5 min. A fraction of a second shows two decimals,
        // as in "1.50 sec", while whole seconds show none.
        assertEquals(TimeIntervalUtils.describe(86400000L), "1 day");
        assertEquals(TimeIntervalUtils.describe(2 * 86400000L), "2 days");
        assertEquals(TimeIntervalUtils.describe(7200000L), "2 h");
        assertEquals(TimeIntervalUtils.describe(90000L), "90 sec");
        assertEquals(TimeIntervalUtils.describe(1500L), "1.50 sec");
        assertEquals(TimeIntervalUtils.describe(3000L), "3 sec");
    }
}
