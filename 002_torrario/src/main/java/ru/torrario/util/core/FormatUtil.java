/*
 * Converts booleans, longs, doubles, integers, BigDecimal, Date, DateTime and enums to strings and
 * back. The format methods turn null into "". The parse methods first pass input through
 * parseString, so blank input gives null. The format variants that take an array write into slot i
 * of the target array. The Quietly parsers catch the failure, log it and return null, and the
 * primitive parsers turn blank input into 0 or false. BigDecimal output goes through one
 * DecimalFormat per thread.
 */
package ru.torrario.util.core;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torrario.util.core.date.DateTime;
import ru.torrario.util.core.date.DateUtil;

/**
 * Класс для разбора/преобразования значений различных типов в строку и обратно
 */
public class FormatUtil {

    private static final transient Logger LOG = LoggerFactory.getLogger(FormatUtil.class);
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance from this
     * ThreadLocal.
     */
    private static final ThreadLocalDecimalFormat DECIMAL_FORMAT = new ThreadLocalDecimalFormat('.');
    public static final String EMPTY_STRING = "";

    /**
     * An index past the end gives "" instead of an exception, but a negative index still throws.
     */
    public String getValue(String[] plain, int index) {
        return index < plain.length ? plain[index] : "";
    }

    /* Утилиты */

    public static void formatString(String from, String[] to, int i) {
        // Both the literal text "null" and a null reference end up as "".
        to[i] = "null".equals(from) ? "" : format(from);
    }

    public static String format(CharSequence from) {
        return from == null || from.length() == 0 ? "" : from.toString();
    }

    public static String parseString(String s) {
        // Every parse method starts here: "  12 " becomes "12", and null, "" or "   " become null.
        s = s != null ? s.trim() : null;
        return s != null && !s.isEmpty() ? s : null;
    }

    /* Boolean */

    public static void formatBoolean(Boolean b, String[] to, int i) {
        to[i] = format(b);
    }

    public static String format(Boolean b) {
        return b == null ? "" : b.toString();
    }

    public static String format(boolean b) {
        return Boolean.toString(b);
    }

    public static Boolean parseBoolean(String s) {
        s = parseString(s);
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" gives false rather
        // than an error.
        return s != null ? Boolean.parseBoolean(s) : null;
    }

    public static void formatPrimitiveBoolean(boolean b, String[] to, int i) {
        to[i] = format(b);
    }

    public static boolean parsePrimitiveBoolean(String s) {
        Boolean temp = parseBoolean(s);
        // Blank input gives false.
        return (temp != null) && temp;
    }

    public static int formatNumericBoolean(Boolean b) {
        // Both null and false give 0.
        return b != null && b ? 1 : 0;
    }

    public static Boolean parseNumericBoolean(String s) {
        Integer i = parseInteger(s);
        // "0" gives false and "5" gives true. Blank input gives false here, not null. Non-numeric
        // text throws NumberFormatException.
        return i != null && i != 0;
    }

    /* Long */

    public static void formatLong(Long l, String[] to, int i) {
        to[i] = format(l);
    }

    public static String format(Long l) {
        return l == null ? "" : l.toString();
    }

    public static String format(long l) {
        return Long.toString(l);
    }

    public static Long parseLong(String s) {
        s = parseString(s);
        return s != null ? Long.parseLong(s) : null;
    }
    
    public static Long parseLongQuietly(String s) {
        try {
            return parseLong(s);
        } catch(NumberFormatException ex) {
            // A null result therefore means the input was either blank or malformed.
            LOG.warn(String.format("Unknown long format '%s'. Cause by : %s", s, ex.getMessage()));
            return null;
        }
    }

    public static void formatPrimitiveLong(long l, String[] to, int i) {
        to[i] = format(l);
    }

    public static long parsePrimitiveLong(String l) {
        Long temp = parseLong(l);
        // Blank input gives 0.
        return temp == null ? 0 : temp;
    }
    
    /* Double */

    public static String format(Double l) {
        return l == null ? "" : l.toString();
    }

    public static String format(double l) {
        return Double.toString(l);
    }

    /* Integer */

    public static void formatInteger(Integer intVal, String[] to, int i) {
        to[i] = format(intVal);
    }

    public static String format(Integer intVal) {
        return intVal == null ? "" : intVal.toString();
    }

    public static String format(int intVal) {
        return Integer.toString(intVal);
    }

    public static Integer parseInteger(String s) {
        s = parseString(s);
        return s != null ? Integer.parseInt(s) : null;
    }
    
    public static Integer parseIntegerQuietly(String s) {
        try {
            return parseInteger(s);
        } catch(NumberFormatException ex) {
            LOG.warn(String.format("Unknown integer format '%s'. Cause by : %s", s, ex.getMessage()));
            return null;
        }
    }

    public static void formatPrimitiveInteger(int intVal, String[] to, int i) {
        to[i] = format(intVal);
    }

    public static int parsePrimitiveInteger(String i) {
        Integer temp = parseInteger(i);
        return temp == null ? 0 : temp;
    }

    /* BigDecimal */

    public static void formatBigDecimal(BigDecimal val, String[] to, int i) {
        to[i] = format(val);
    }

    public static String format(BigDecimal val) {
        // Trailing zeros are dropped and no grouping is used, so 1234.50 formats as "1234.5".
        return val == null ? "" : DECIMAL_FORMAT.get().format(val);
    }

    public static BigDecimal parseBigDecimal(String s) {
        s = parseString(s);
        // Malformed text throws NumberFormatException. Exponent forms such as "1e3" are accepted.
        return s != null ? new BigDecimal(s) : null;
    }

    /* Date */

    public static void formatDate(Date d, String[] to, int i) {
        to[i] = format(d);
    }

    public static String format(Date d) {
        return DateUtil.formatDate(d);
    }

    public static Date parseDate(String d) {
        try {
            return DateUtil.parseDate(d);
        } catch(ParseException e) {
            // The checked ParseException is rethrown unchecked, keeping the input and the cause
            // message.
            throw new IllegalArgumentException(String.format("Unknown date format '%s'. Cause by : %s", d, e.getMessage()));
        }
    }
    
    public static Date parseDateQuietly(String d) {
        try {
            return parseDate(d);
        } catch(Exception e) {
            // This catches any Exception, including the IllegalArgumentException that parseDate
            // throws.
            LOG.warn(e.getMessage());
            return null;
        }
    }

    /* DateTime */

    public static void formatDateTime(DateTime d, String[] to, int i) {
        to[i] = format(d);
    }
    
    public static String format(DateTime value) {
        return DateUtil.formatDateTime(value);
    }

    public static DateTime parseDateTime(String dt) {
        try {
            return DateTime.valueOf(DateUtil.parseDateTime(dt));
        } catch(ParseException ex) {
            // Same wrapping as parseDate: the ParseException becomes an IllegalArgumentException.
            throw new IllegalArgumentException(String.format("Unknown date-time format '%s'. Cause by : %s", dt, ex.getMessage()));
        }
    }
    
    // Это немного не логично: разбирается DateTime, а возвращается Date
    public static Date parseDateTimeQuietly(String d) {
        try {
            return parseDateTime(d);
        } catch(Exception e) {
            LOG.warn(e.getMessage());
            return null;
        }
    }

    /* Enum */

    public static <E extends Enum> String format(E e, boolean ordinal) {
        // For an enum's second constant, ordinal=true gives "1" and ordinal=false gives its name.
        return e != null ? (!ordinal ? e.name() : String.valueOf(e.ordinal())) : "";
    }

    public static <E extends Enum> E parseEnum(String src, boolean ordinal, Class<E> enumType) {
        return parseEnum(src, ordinal, enumType, null);
    }

    public static <E extends Enum> E parseEnum(String src, boolean ordinal, Class<E> enumType, E defaultValue) {
        // Only null or "" get the default. The input is not trimmed, so "  " goes on to
        // Enum.valueOf and throws.
        if (src == null || src.isEmpty()) {
            return defaultValue;
        }

        if (ordinal) {
            // Non-numeric text throws NumberFormatException.
            return parseEnumOrdinal(Integer.parseInt(src), enumType);
        }
        return (E) Enum.valueOf(enumType, src);
    }

    public static <E extends Enum> E parseEnumOrdinal(int ordinal, Class<E> enumType) {
        // An ordinal equal to or above the number of constants is rejected: with 3 constants, 3
        // fails.
        if (enumType.getEnumConstants().length <= ordinal) {
            throw new IllegalArgumentException("No enum " + enumType.getCanonicalName() + " value with ordinal " + ordinal);
        }
        return enumType.getEnumConstants()[ordinal];
    }

    public static <E extends Enum> E parseEnumQuietly(String src, boolean ordinal, Class<E> enumType){
        try {
            return parseEnum(src, ordinal, enumType);
        } catch(Exception e) {
            // Failures are logged at debug level, while the other Quietly methods log at warn.
            LOG.debug(e.getMessage());
            return null;
        }
    }

    /* Вспомогательные классы */

    private static class ThreadLocalDecimalFormat extends ThreadLocal<DecimalFormat> {

        private char decimalSeparator;

        private ThreadLocalDecimalFormat(char decimalSeparator) {
            this.decimalSeparator = decimalSeparator;
        }

        @Override
        protected DecimalFormat initialValue() {
            // Only the decimal separator is fixed; the other symbols come from the default locale.
            DecimalFormatSymbols newSymbols = new DecimalFormatSymbols();
            newSymbols.setDecimalSeparator(decimalSeparator);
            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(0);
            // An unbounded fraction length means no digits are cut off or rounded away.
            df.setMaximumFractionDigits(Integer.MAX_VALUE);
            df.setDecimalFormatSymbols(newSymbols);
            df.setGroupingUsed(false);
            return df;
        }
    }
}
