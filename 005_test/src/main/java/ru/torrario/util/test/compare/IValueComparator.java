package ru.torrario.util.test.compare;

import java.util.regex.Pattern;

import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.TypeCastException;

/**
 * Общий контракт для сравнения фактических значений и ожидаемых
 */
public interface IValueComparator {

    /**
     * Заглушка для любого значения
     */
    String PLACEHOLDERS_ANY_VALUE = "${any}";

    /**
     * Заглушка для непустого значения
     */
    String PLACEHOLDERS_NOT_EMPTY = "${ne}";

    /**
     * Имя группы с регулярным выражением в заглушке
     */
    String PLACEHOLDERS_EXPRESSION_GROUP = "regexp";

    /**
     * Шаблон заглушки с регулярным выражением
     */
    Pattern PLACEHOLDERS_EXPRESSION_PATTERN = Pattern.compile("\\$\\{reg:(?<regexp>.*)\\}");

    /**
     * Способ для сравнения ожидаемых и фактических значений
     * @param dataType Тип данных
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return Описание результата
     * @throws TypeCastException .
     */
    ICompareResult compare(DataType dataType, Object expected, Object actual) throws TypeCastException;
}
