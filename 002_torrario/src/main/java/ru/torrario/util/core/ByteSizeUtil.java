package ru.torrario.util.core;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Данный класс позволяет форматировать размеры файла в байтах в удобочитаемые
 * строки, с указанием единицы измерения.
 */
public abstract class ByteSizeUtil {

    /**
     * English symbols force a dot as the decimal separator. At most two fraction digits are shown,
     * and trailing zeros are dropped.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
    private static final long KILO = 1024L;
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

    private ByteSizeUtil() {
    }

    /**
     * Форматирует размер в байтах в читабельную строку с единицей измерения.
     *
     * @return читабельная строка
     */
    public static synchronized String format(long byteSize) {
        // Example: 1536 gives power 1 and "1.5 KB", while 1023 stays "1023 B".
        int powers = getHighestPower(byteSize, KILO);
        double amount = byteSize / Math.pow(KILO, powers);

        return FORMATTER.format(amount) + ' ' + getUnit(powers);
    }

    /**
     * Возвращает обозначение единицы измерения.
     *
     * @return обозначение единицы измерения
     */
    private static String getUnit(int kilos) {
        Preconditions.checkArgument(kilos >= 0, "Negative byte sizes not supported");
        Preconditions.checkArgument(kilos <= UNITS.length, "Unsupported power " + kilos);

        return UNITS[kilos];
    }

    /**
     * Получение числа степеней для использования с {@link Math#pow(double, double)}.
     *
     * @return число степеней основания
     */
    private static int getHighestPower(long number, long base) {
        // Counts how many whole divisions by base fit. Any number below base, including negatives,
        // gives 0.
        int result = 0;
        long remainder = number;
        while (remainder >= base) {
            remainder /= base;
            result++;
        }

        return result;
    }
}
