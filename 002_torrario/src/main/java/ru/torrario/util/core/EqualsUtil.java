/*
 * Null-aware equality helpers that compare Dates through DateUtil and BigDecimals by numeric
 * value, plus case-insensitive string equality with a matching hash code.
 */
package ru.torrario.util.core;

import java.math.BigDecimal;
import java.util.Date;

import ru.torrario.util.core.date.DateUtil;

public abstract class EqualsUtil {

    private EqualsUtil() {
    }

    private static boolean equalsBigDecimal(BigDecimal oldValue, BigDecimal newValue) {
        if (oldValue != null && newValue != null) {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal where BigDecimal.equals
            // would not.
            return oldValue.compareTo(newValue) == 0;
        } else {
            return oldValue == null && newValue == null;
        }
    }

    public static boolean equals(Object first, Object second) {
        if (first instanceof Date && second instanceof Date) {
            return DateUtil.equalsDate((Date) first, (Date) second);
        } else if (first instanceof BigDecimal && second instanceof BigDecimal) {
            return equalsBigDecimal((BigDecimal) first, (BigDecimal) second);
        } else {
            // For other or mixed types, two nulls are equal and a single null is not; otherwise
            // the first object's equals decides.
            return first != null ? first == second || first.equals(second) : second == null;
        }
    }

    /**
     * Lowercases the same way as lowerCaseEquals, so strings equal under it share a hash code;
     * null hashes to 0.
     */
    public static int lowerCaseHashCode(String value) {
        return value != null ? value.toLowerCase().hashCode() : 0;
    }

    public static boolean lowerCaseEquals(String first, String second) {
        if (first != null && second != null) {
            return first.toLowerCase().equals(second.toLowerCase());
        } else {
            return first == null && second == null;
        }
    }
}
