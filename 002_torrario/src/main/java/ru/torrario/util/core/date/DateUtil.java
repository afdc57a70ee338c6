/*
 * Formats, parses and truncates java.util.Date values and computes calendar bounds around a date.
 * Each thread gets its own non-lenient SimpleDateFormat per pattern and its own Calendar, held in
 * ThreadLocal subclasses, and CUSTOM_FORMATTERS maps a pattern string to such a formatter.
 * truncate, getBoundsOf and truncateDay all reuse the one per-thread Calendar, so each reads its
 * result with getTime before the next setTime. minimumFrom and maximumFrom use switch fall-through
 * to reset a field and every smaller one.
 */
package ru.torrario.util.core.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torrario.util.core.Holder;
import ru.torrario.util.core.Pair;

public abstract class DateUtil {

	private static final Logger LOG = LoggerFactory.getLogger(DateUtil.class);

	public static final String DATE_PATTERN = "dd.MM.yyyy";
	public static final String DATE_PATTERN_CURRENT_AGE = "dd.MM.yy";

	public static final String TIME_PATTERN = "HH:mm:ss";

	public static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";
	public static final String DATE_TIME_PATTERN_CURRENT_AGE = "dd.MM.yy HH:mm:ss";

	// смещения эпох относительно начала 1 года нашей эры
	public static enum Epoch {
		AD(0),

		/**
		 * Each offset is the span from 1 January of year 1 to 1 January of the named year, both in
		 * the default time zone, so every constant after AD is positive.
		 */
		YEAR_1500(millisOfYear(1500) - millisOfYear(1)),
		YEAR_1900(millisOfYear(1900) - millisOfYear(1)),
		YEAR_1970(millisOfYear(1970) - millisOfYear(1)),
		YEAR_2000(millisOfYear(2000) - millisOfYear(1)),
		YEAR_3000(millisOfYear(3000) - millisOfYear(1));

		public final long millis;

		Epoch(long epochMillis) {
			this.millis = epochMillis;
		}
	}

	protected DateUtil() {
		reinit();
	}

	/**
	 * Swaps in new ThreadLocals, so values cached by threads are dropped, and registers the
	 * standard formatters in CUSTOM_FORMATTERS so formatDate(date, DATE_PATTERN) shares them.
	 */
	public static void reinit() {
		dateTimeFormat = new ThreadLocalDateFormatter(DATE_TIME_PATTERN);
		dateFormat = new ThreadLocalDateFormatter(DATE_PATTERN);
		CUSTOM_FORMATTERS.putValue(DATE_TIME_PATTERN, dateTimeFormat);
		CUSTOM_FORMATTERS.putValue(DATE_PATTERN, dateFormat);
		calendar = new ThreadLocalCalendar();
	}

	/**
	 * clear() leaves month at January and time at midnight, so this is 1 January of the year at
	 * 00:00 local time in Unix-epoch milliseconds, negative before 1970.
	 */
	public static long millisOfYear(int year) {
		final Calendar c = GregorianCalendar.getInstance();
		c.clear();
		c.set(Calendar.ERA, GregorianCalendar.AD);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Shifts the Unix-epoch milliseconds by the epoch offset; with AD the value comes back
	 * unchanged.
	 */
	public static long millisFrom(Date date, Epoch epoch) {
		return epoch.millis + date.getTime();
	}

	//- FORMATS

	private static final Holder<String, ThreadLocalDateFormatter> CUSTOM_FORMATTERS = new CustomFormattersHolder();

	private static ThreadLocalDateFormatter dateTimeFormat = new ThreadLocalDateFormatter(DATE_TIME_PATTERN);

	private static ThreadLocalDateFormatter dateFormat = new ThreadLocalDateFormatter(DATE_PATTERN);

	private static ThreadLocalCalendar calendar = new ThreadLocalCalendar();

	/**
	 * Возвращает дату в формате dd.mm.yyyy HH24:MI:ss
	 */
	public static String formatDateTime(Date date) {
		return date != null ? dateTimeFormat.get().format(date) : "";
	}

	/**
	 * Возвращает дату в формате dd.mm.yyyy
	 */
	public static String formatDate(Date date) {
		return date != null ? dateFormat.get().format(date) : "";
	}

	/**
	 * Возвращает дату в формате шаблона template
	 */
	public static String formatDate(Date date, String template) {
		// The pattern is looked up in CUSTOM_FORMATTERS, so any SimpleDateFormat pattern works; an
		// invalid one fails when the thread first reads its formatter.
		return date != null ? CUSTOM_FORMATTERS.getValue(template).get().format(date) : "";
	}

	public static Date parse(String date, String pattern) {
		try {
			// Null or empty input gives null; the formatter is non-lenient, so 31.02.2020 under
			// DATE_PATTERN fails, and the checked ParseException is rethrown unchecked.
			return (date == null || date.isEmpty()) ? null : CUSTOM_FORMATTERS.getValue(pattern).get().parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static Date parseDate(String date) throws ParseException {
		return (date == null || date.isEmpty()) ? null : dateFormat.get().parse(date);
	}

	public static Date parseDateTime(String date) throws ParseException {
		return (date == null || date.isEmpty()) ? null : dateTimeFormat.get().parse(date);
	}

	//- UTILS

	@Deprecated
	public static Date truncate(Date date, int field) {
		// Calendar.DATE and DAY_OF_MONTH are the same constant, so truncateDay takes the first
		// branch; any unlisted field, such as MINUTE, takes the HOUR path, which zeroes the whole
		// time of day.
		final Calendar cal = calendar.get();
		cal.setTime(date);
		if (Calendar.DATE == field) {
			minimumFrom(cal, Calendar.HOUR_OF_DAY);
		} else if (Calendar.MONTH == field) {
			minimumFrom(cal, Calendar.DATE);
		} else if (Calendar.YEAR == field) {
			minimumFrom(cal, Calendar.MONTH);
		} else {
			minimumFrom(cal, Calendar.HOUR);
		}
		return cal.getTime();
	}

	/**
	 * Вернуть диапозон целиком содержащий в себе someDate
	 * 
	 * @param someDate дата внутри диапозона
	 * @param periodType минимальный не 0 элемент Calendar указывающий на диапозон (обычно Year, Month, Date)
	 */
	public static Pair<Date, Date> getBoundsOf(Date someDate, int periodType) {
		final Calendar cal = calendar.get();
		cal.setTime(someDate);
		// нужно где-то трансформировать минимальный элемент календаря для изменения в нужный диапозон
		// т.е. year -> month, month -> date, date -> hour,....
		final int mutateIdx = getFirstMutableElement(periodType);
		minimumFrom(cal, mutateIdx);
		// start is read before maximumFrom changes the same Calendar.
		final Date start = cal.getTime();
		maximumFrom(cal, mutateIdx);
		final Date end = cal.getTime();
		return new Pair<Date, Date>(start, end);
	}

	private static int getFirstMutableElement(int from) {
		switch (from) {
			default:
				throw new IllegalArgumentException("Unknown Calendar field [" + from + "]");
			case Calendar.YEAR:
				return Calendar.MONTH;
			case Calendar.MONTH:
				return Calendar.DAY_OF_MONTH;
			case Calendar.DAY_OF_MONTH:
				return Calendar.HOUR;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				return Calendar.MINUTE;
			case Calendar.MINUTE:
				return Calendar.SECOND;
			case Calendar.SECOND:
				return Calendar.MILLISECOND;
			case Calendar.MILLISECOND:
				throw new UnsupportedOperationException("Elements less than MILLISECOND not supported");
		}
	}

	private static void minimumFrom(Calendar cal, int field) {
		switch (field) {
		default:
			throw new IllegalArgumentException("Unknown Calendar field [" + field + "]");

		case Calendar.YEAR:
			throw new UnsupportedOperationException("Date ranges not supported");

		// Entering at a field falls through to reset it and each smaller one, e.g. MONTH sets
		// January, day 1 and 00:00:00; MILLISECOND goes straight to the final millisecond reset.
		case Calendar.MONTH:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		case Calendar.DATE:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case Calendar.HOUR_OF_DAY:
		case Calendar.HOUR:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case Calendar.MINUTE:
			cal.set(Calendar.MINUTE, 0);
		case Calendar.SECOND:
			cal.set(Calendar.SECOND, 0);
		case Calendar.MILLISECOND:
			break;
		}
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static void maximumFrom(Calendar cal, int field) {
		switch (field) {
		default:
			throw new IllegalArgumentException("Unknown Calendar field [" + field + "]");

		case Calendar.YEAR:
			throw new UnsupportedOperationException("Date ranges not supported");

		case Calendar.MONTH:
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
		case Calendar.DATE:
			// Read after the month is set, so December gives 31 and February 28 or 29.
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
		case Calendar.HOUR_OF_DAY:
		case Calendar.HOUR:
			cal.set(Calendar.HOUR_OF_DAY, 23);
		case Calendar.MINUTE:
			cal.set(Calendar.MINUTE, 59);
		case Calendar.SECOND:
			cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
		case Calendar.MILLISECOND:
			break;
		}
		cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
	}

	private static class ThreadLocalCalendar extends ThreadLocal<Calendar> {
		@Override
		protected Calendar initialValue() {
			return Calendar.getInstance();
		}
	}

	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread builds its own copy on first
	 * get(); a bad pattern throws there, wrapped in RuntimeException.
	 */
	static private class ThreadLocalDateFormatter extends ThreadLocal<SimpleDateFormat> {

		private String pattern;

		private ThreadLocalDateFormatter(String pattern) {
			this.pattern = pattern;
		}

		@Override
		protected SimpleDateFormat initialValue() {
			try {
				final SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				return format;
			} catch (Exception e) {
				throw new RuntimeException(String.format("Can't init date format by pattern '%s'. Cause by: %s", pattern, e.getMessage()), e);
			}
		}
	}

	private static class CustomFormattersHolder extends Holder<String, ThreadLocalDateFormatter> {
		@Override
		protected ThreadLocalDateFormatter createValue(String key) {
			return new ThreadLocalDateFormatter(key);
		}
	}

	/**
	 * End is start plus one day minus one millisecond, e.g. 10 March 14:30 gives 10 March
	 * 00:00:00.000 to 23:59:59.999; the Calendar sets the day length.
	 */
	public static DateInterval truncateDay(Date date) {
		Date startDate = truncate(date, Calendar.DAY_OF_MONTH);
		final Calendar cal = calendar.get();
		cal.setTime(startDate);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		Date endDate = cal.getTime();
		return new DateInterval(startDate, endDate);
	}

    /**
     * Both null is equal, one null is not; otherwise only getTime() values are compared, so a Date
     * and a Timestamp with equal milliseconds match.
     */
    public static boolean equalsDate(Date oldValue, Date newValue) {
        if (oldValue == null || newValue == null) {
            return oldValue == null && newValue == null;
        } else {
            return oldValue.getTime() == newValue.getTime();
        }
	}
}
