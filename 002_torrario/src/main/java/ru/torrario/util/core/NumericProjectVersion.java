package ru.torrario.util.core;

import java.util.regex.Pattern;

/**
 * Обертка для версии проекта, заданной в виде массива целочисленных компонентов
 *
 * @see #VERSION_PATTERN
 * @see #compareTo(NumericProjectVersion)
 */
public class NumericProjectVersion implements Comparable<NumericProjectVersion> {

    /** Паттерн, определяющий корректную версию проекта в числовом формате */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+\\.){1,3}(\\d+)(?:-SNAPSHOT)?$");


    /** Массив значений версии */
    private int[] positions;

    /** Исходное значение версии */
    private String version;


    public NumericProjectVersion(String version) {
        // A null version throws NullPointerException from the matcher rather than
        // IllegalArgumentException.
        if(!matchesVersionFormat(version)) {
            throw new IllegalArgumentException(String.format("String [%s] doesn't match version pattern", version));
        }

        this.version = version;
        // The count is taken before "-SNAPSHOT" is stripped. The suffix only sits on the last
        // part, so the number of parts is the same.
        this.positions = new int[version.split("\\.").length];

        int i = 0;
        for(String positionString : version.replace("-SNAPSHOT", "").split("\\.")) {
            // A part too large for int throws NumberFormatException even though the pattern
            // matched.
            positions[i++] = Integer.parseInt(positionString);
        }
    }


    // ---------------- Представление сущности

    /**
     * Утилита верификации формата версии проекта.
     * <p>
     * <pre>
     * Допустимые форматы версии проекта:
     * 1. От двух до четырех числовых позиций.
     * 2. В качестве разделителя позиций - '.'.
     * 3. Необязательный суффикс "-SNAPSHOT"
     *
     * Например, следующие версии проектов будут признаны корректными:
     *  1.4.2, 1.6.12-SNAPSHOT, 2.5-SNAPSHOT
     * Невалидные версии проектов:
     *  12., .1.6-SNAPSHOT, 12-hh, 10
     * </pre>
     *
     * @param versionString - проверяемая строка
     * @return - true, если версия указана корректном формате и false в противном случае
     */
    public static boolean matchesVersionFormat(String versionString) {
        return VERSION_PATTERN.matcher(versionString).matches();
    }


    // ---------------- Сравнение версий проектов

    /**
     * Сравнение версий - поэлементное сравнение элементов версии.
     * Если общие элементы совпадают, меньшей считается версия с меньшим количеством элементов
     * Например :
     * <pre><code>
     *     // 1 > 0
     *     Assert.assertEquals(new NumericProjectVersion("1.0.0").compareTo(new NumericProjectVersion("1.0")), 1);
     *
     *     // -1 < 1
     *     Assert.assertEquals(new NumericProjectVersion("2.1.0").compareTo(new NumericProjectVersion("2.2.0")), -1);
     * </code></pre>
     *
     * @param that - объект сравнения
     * @return - результат сравнения представляет из себя одно из трёх значений:
     *      <b>-1</b> - текущий объект меньше <b>that</b>; <br/>
     *      <b>0</b> - текущий объект равен <b>that</b>; <br/>
     *      <b>1</b> - текущий объект больше <b>that</b> <br/>
     */
    @Override
    public int compareTo(NumericProjectVersion that) {

        // The "-SNAPSHOT" suffix is not stored in positions, so "1.2-SNAPSHOT" compares equal to
        // "1.2". equals is not overridden to match this.
        for(int i = 0; i < positions.length && i < that.positions.length; i++) {
            if(positions[i] < that.positions[i]) {
                return -1;
            } else if(positions[i] > that.positions[i]) {
                return 1;
            }
        }

        // With equal common parts, the longer version is greater: "1.0.0" is above "1.0", although
        // both mean the same number.
        return positions.length < that.positions.length ? -1 : positions.length > that.positions.length ? 1 : 0;
    }


    // ---------------- Представление сущности

    @Override
    public String toString() {
        return version;
    }
}
