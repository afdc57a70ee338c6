/*
 * Checks FormatUtil's text conversions. Input is trimmed, and blank text becomes null. Strict
 * parsers throw on bad text, while their Quietly variants return null. Dates use the
 * day.month.year pattern, and enums are read by name or by ordinal.
 */
package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

import ru.torrario.util.core.date.DateTime;

public class FormatUtilTest {

    @Test
    public void parsesAndFormatsValues() {
        // Case-insensitive after trimming. "yes" gives false rather than null, and only blank text
        // gives null.
        assertTrue(FormatUtil.parseBoolean(" TRUE "));
        assertFalse(FormatUtil.parseBoolean("yes"));
        assertNull(FormatUtil.parseBoolean("  "));
        // Any of these numeric forms counts, since "2" is true and not only "1"; a null Boolean
        // formats as an empty string.
        assertTrue(FormatUtil.parseNumericBoolean("2"));
        assertEquals(FormatUtil.format((Boolean) null), "");

        assertEquals(FormatUtil.parseLong(" 12 "), Long.valueOf(12));
        // The primitive variant turns empty text into 0 instead of null.
        assertEquals(FormatUtil.parsePrimitiveLong(""), 0L);
        assertEquals(FormatUtil.parseInteger("7"), Integer.valueOf(7));
        assertEquals(FormatUtil.parseBigDecimal("1e3"), new BigDecimal("1e3"));
        // Trailing zeros are stripped, and the result is written in plain notation.
        assertEquals(FormatUtil.format(new BigDecimal("1234.50")), "1234.5");
        assertEquals(FormatUtil.format(new BigDecimal("0.12345")), "0.12345");

        Date date = new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime();
        assertEquals(FormatUtil.format(date), "29.02.2024");
        assertEquals(FormatUtil.parseDate("29.02.2024"), date);
        // 13 hours and 5 seconds after local midnight formats as 13:00:05 and parses back to the
        // same DateTime.
        DateTime dateTime = new DateTime(date.getTime() + TimeUnit.HOURS.toMillis(13) + 5000);
        assertEquals(FormatUtil.format(dateTime), "29.02.2024 13:00:05");
        assertEquals(FormatUtil.parseDateTime("29.02.2024 13:00:05"), dateTime);

        assertEquals(FormatUtil.format(TimeUnit.HOURS, false), "HOURS");
        // In ordinal mode, HOURS writes as 5, its position after NANOSECONDS through MINUTES;
        // parsing "5" the same way gives HOURS back.
        assertEquals(FormatUtil.format(TimeUnit.HOURS, true), "5");
        assertEquals(FormatUtil.parseEnum("5", true, TimeUnit.class), TimeUnit.HOURS);
        // Empty text returns the supplied default instead of failing.
        assertEquals(FormatUtil.parseEnum("", false, TimeUnit.class, TimeUnit.DAYS), TimeUnit.DAYS);
    }

    @Test
    public void badTextFailsOrGivesNullQuietly() {
        assertThrows(NumberFormatException.class, () -> FormatUtil.parseLong("x"));
        assertNull(FormatUtil.parseLongQuietly("x"));
        assertNull(FormatUtil.parseIntegerQuietly("1.5"));
        // Parsing is strict, so a 30th of February is rejected instead of rolling over into March.
        assertThrows(IllegalArgumentException.class, () -> FormatUtil.parseDate("30.02.2024"));
        assertNull(FormatUtil.parseDateQuietly("30.02.2024"));
        // Date-only text lacks the time part the date-time pattern needs, so the quiet parser
        // returns null.
        assertNull(FormatUtil.parseDateTimeQuietly("29.02.2024"));
        // Names must match the enum constant's case exactly. Ordinal 9 is outside TimeUnit's seven
        // constants, so it throws, while the quiet variant returns null.
        assertThrows(IllegalArgumentException.class, () -> FormatUtil.parseEnum("hours", false, TimeUnit.class));
        assertThrows(IllegalArgumentException.class, () -> FormatUtil.parseEnumOrdinal(9, TimeUnit.class));
        assertNull(FormatUtil.parseEnumQuietly("9", true, TimeUnit.class));
    }
}
