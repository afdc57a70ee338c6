package ru.torrario.util.test.compare;

import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.TypeCastException;

/**
 * Произвольный компаратор
 */
public class UnknownTypeComparator extends DefaultValueComparator {

    /**
     * Для неизвестных типов данных на оба значения производится вызов String.valueOf,
     * а уже от результирующих строк производится сравнение
     * @param dataType Тип данных
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return True - если совпадают, иначе False
     */
    @Override
    protected boolean areSameValues(DataType dataType, Object expected, Object actual) throws TypeCastException {
        // String.valueOf turns null into "null", so a null value equals the literal string "null".
        // The comparison is symmetric, so the order of the arguments does not matter.
        String expectedValue = String.valueOf(expected);
        String actualValue = String.valueOf(actual);
        return expectedValue.equals(actualValue);
    }
}
