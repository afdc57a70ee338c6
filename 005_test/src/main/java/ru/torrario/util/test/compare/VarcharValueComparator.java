package ru.torrario.util.test.compare;

import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.TypeCastException;
import org.springframework.util.StringUtils;

/**
 * Компаратор для данных типа varchar
 */
public class VarcharValueComparator extends DefaultValueComparator {

    /**
     * При сравнении данных, если приход из БД вернул null, а ожидаемый результат - пустота,
     * то компаратор автоматически переводит значение к пустоте
     * @param dataType Тип данных
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return True - если совпадают, иначе False
     */
    @Override
    protected boolean areSameValues(DataType dataType, Object expected, Object actual) throws TypeCastException {
        // Null, empty and whitespace-only values on both sides count as equal, e.g. null versus "
        // ". Otherwise the type-aware comparison decides. typeCast may throw for values that
        // cannot be converted.
        String expectedValue = (String) dataType.typeCast(expected);
        String actualValue = (String) dataType.typeCast(actual);
        if (!StringUtils.hasText(actualValue) && !StringUtils.hasText(expectedValue))
            return true;
        return super.areSameValues(dataType, expected, actual);
    }
}
