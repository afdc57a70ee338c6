/*
 * Parses interval strings such as "10 min" or "5s." into milliseconds, and renders millisecond
 * counts back as short readable text. The static block first fills the alias-to-TimeUnit catalog,
 * then builds the single regex from its keys, so every alias must be in the catalog before the
 * pattern is compiled. parseMilliseconds reads through both the pattern and the catalog, while
 * describe relies only on the unit constants and formatFloat.
 */
package ru.torrario.util.core;

import java.text.ParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TimeIntervalUtils {

	private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1L);
	private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1L);
	private static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1L);
	private static final long ONE_SECOND = TimeUnit.SECONDS.toMillis(1L);

	/**
	 * Keys are upper-case because parseMilliseconds upper-cases its input before matching, so a
	 * new alias must be added here in upper case.
	 */
	private static final Map<String, TimeUnit> TIME_UNIT_CATALOG = new HashMap<String, TimeUnit>();
	private static final Pattern PATTERN;

	static {
        TIME_UNIT_CATALOG.put("MS", TimeUnit.MILLISECONDS);
		TIME_UNIT_CATALOG.put("MILLIS", TimeUnit.MILLISECONDS);
		TIME_UNIT_CATALOG.put("MILIS", TimeUnit.MILLISECONDS);
		TIME_UNIT_CATALOG.put("MILLISECONDS", TimeUnit.MILLISECONDS);
		TIME_UNIT_CATALOG.put("S", TimeUnit.SECONDS);
		TIME_UNIT_CATALOG.put("SEC", TimeUnit.SECONDS);
		TIME_UNIT_CATALOG.put("SECONDS", TimeUnit.SECONDS);
		TIME_UNIT_CATALOG.put("M", TimeUnit.MINUTES);
		TIME_UNIT_CATALOG.put("MIN", TimeUnit.MINUTES);
		TIME_UNIT_CATALOG.put("MINUTES", TimeUnit.MINUTES);
		TIME_UNIT_CATALOG.put("H", TimeUnit.HOURS);
		TIME_UNIT_CATALOG.put("HOUR", TimeUnit.HOURS);
		TIME_UNIT_CATALOG.put("HOURS", TimeUnit.HOURS);
		TIME_UNIT_CATALOG.put("D", TimeUnit.DAYS);
		TIME_UNIT_CATALOG.put("DAY", TimeUnit.DAYS);
		TIME_UNIT_CATALOG.put("DAYS", TimeUnit.DAYS);

		// Aliases are listed shortest first, then alphabetically; since matches() must consume the
		// whole input, the engine backtracks past a shorter alias, so "5MIN" fails on "M" and then
		// succeeds on "MIN".
		SortedSet<String> sortedAliases = new TreeSet<>(Comparator.comparing(String::length).thenComparing(String::compareTo));
		sortedAliases.addAll(TIME_UNIT_CATALOG.keySet());
		String aliasEnumeration = StringUtil.join('|', sortedAliases);

		// Digits and alias may be separated by whitespace and followed by one optional dot, so "10
		// min." gives 10 and MIN, which is 600000.
		PATTERN = Pattern.compile("(\\d+)\\s*(" + aliasEnumeration + ")\\.?");
	}

	public static long parseMilliseconds(String interval) throws ParseException {
		if (!StringUtil.isEmpty(interval)) { // несколько вариантов спецзначений
			// "0" and "-1" are handled here because the pattern requires a unit and accepts no
			// sign.
			if ("0".equals(interval)) {
				return 0L;
			} else if ("-1".equals(interval)) {
				return -1L;
			}

			Matcher matcher = PATTERN.matcher(interval.toUpperCase());
			if (matcher.matches()) {
				String digits = matcher.group(1);
				String alias = matcher.group(2);

				// Digits too long for a long throw NumberFormatException, not ParseException;
				// TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
				long duration = Long.parseLong(digits);
				TimeUnit unit = TIME_UNIT_CATALOG.get(alias);
				if (unit != null) {
					return unit.toMillis(duration);
				}
            }
        }
		throw new ParseException("Can not parse time interval from value: " + interval, 0);
	}

	/**
	 * Возвращает строку, описывающую интервал в удобочитаемом виде
	 */
	public static String describe(long intervalInMillis) {
		// Whole days are checked first, so 172800000 gives "2 days".
		if (intervalInMillis >= ONE_DAY && (intervalInMillis % ONE_DAY) == 0) {
			if(intervalInMillis == ONE_DAY) {
				return "1 day";
			} else {
				return String.valueOf(intervalInMillis / ONE_DAY) + " days";
			}
		}

		// Fractional hours are shown only above one day, so 25.5 hours gives "25.50 h"; shorter
		// values fall through to the minute checks.
		if (intervalInMillis >= ONE_HOUR) {
			// больше часа: если целое - 'h', мне кажется, приятнее, чем (12300/3600.0)
			if (intervalInMillis % ONE_HOUR == 0) {
				return String.valueOf(intervalInMillis / ONE_HOUR) + " h";
			}
            // иначе если больше суток, то в часах
            else if (intervalInMillis > ONE_DAY) {
                return formatFloat(intervalInMillis, ONE_HOUR) + " h";
            }
		}
		if (intervalInMillis >= ONE_MINUTE) {
			// больше минуты: если целое - 'min', мне кажется, приятнее, чем (90000/60.0)
			if (intervalInMillis % ONE_MINUTE == 0) {
				return String.valueOf(intervalInMillis / ONE_MINUTE) + " min";
			}
            // Fractional minutes are shown only above one hour, so 3690000 gives "61.50 min",
            // while 3570000 (59.5 minutes) falls through and gives "3570 sec".
            if (intervalInMillis > ONE_HOUR ) {
                return formatFloat(intervalInMillis, ONE_MINUTE) + " min";
            }
        }
		if (intervalInMillis >= ONE_SECOND) {
			// больше секунды: если целое - 'sec', мне кажется, приятнее, чем (12300/1000.0)
			if (intervalInMillis % ONE_SECOND == 0) {
				return String.valueOf(intervalInMillis / ONE_SECOND) + " sec";
			}
            if (intervalInMillis > ONE_SECOND ) {
                return formatFloat(intervalInMillis, ONE_SECOND) + " sec";
            }
		}
        // Values under a second end here, and so do zero and any negative value, so -5 gives "-5
        // ms".
        return String.valueOf(intervalInMillis) + " ms";
    }

    private static String formatFloat(long total, long divider) {
        // Locale.ENGLISH keeps the dot as the decimal separator. Rounding to two places can
        // produce a whole number, so 1999/1000 gives "2.00", which is cut to "2", while "1.50"
        // keeps its trailing zero.
        final String result = String.format(Locale.ENGLISH, "%.2f", 1.0 * total / divider);

        // убираем незначимое окончание ".00"
        return result.endsWith(".00")
                ? result.substring(0, result.length() - 3)
                : result;
	}
}
