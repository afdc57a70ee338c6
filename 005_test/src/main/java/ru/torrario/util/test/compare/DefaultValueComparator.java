package ru.torrario.util.test.compare;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.StringDataType;
import org.dbunit.dataset.datatype.TypeCastException;
import org.springframework.util.StringUtils;

/**
 * Компаратор для нетривиальных данных
 * <ul>
 * <li><b>Обычное</b> - строгое условие, что ожидаемый результат и фактический - одно и то же.</li>
 * <li><b>${ne}</b> Фактический результат не должен быть пустотой</li>
 * <li><b>${any}</b> Фактический результат может быть любым</li>
 * <li><b>${reg:...}</b> Фактический результат должен соответствовать регулярному выражению</li>
 * </ul>
 */
public class DefaultValueComparator implements IValueComparator {

    @Override
    public ICompareResult compare(DataType dataType, Object expected, Object actual) throws TypeCastException {
        // Placeholders are checked first, so a placeholder is never cast to the column's type.
        boolean identical = areSomePlaceholder(expected, actual) || areSameValues(dataType, expected, actual);
        String diff = identical ? null : getDiffMessage(expected, actual);
        return new DefaultCompareResult(identical, diff);
    }

    /**
     * Сравнение на наличие заглушки
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return True - если есть заглушка, иначе False
     */
    protected boolean areSomePlaceholder(Object expected, Object actual) throws TypeCastException {
        // Null becomes "", so "${ne}" fails for a null actual value and regular expressions are
        // matched against "".
        String actualValue = Strings.nullToEmpty(StringDataType.asString(actual));
        String expectedValue = Strings.nullToEmpty(StringDataType.asString(expected));

        // Placeholders are recognised only in the expected value; a placeholder in the actual
        // value is compared literally.
        if (PLACEHOLDERS_ANY_VALUE.equals(expectedValue)) {
            return true;
        } else if (PLACEHOLDERS_NOT_EMPTY.equals(expectedValue) && StringUtils.hasText(actualValue)) {
            return true;
        } else {
            // The expression must match the whole actual value, e.g. "${reg:\d{3}}" matches "123"
            // but not "1234". The greedy group runs to the last "}". An empty expression,
            // "${reg:}", never matches. UNICODE_CASE alone does not make matching
            // case-insensitive.
            Matcher matcher = PLACEHOLDERS_EXPRESSION_PATTERN.matcher(expectedValue);
            if (matcher.matches()) {
                String expressionValue = matcher.group(IValueComparator.PLACEHOLDERS_EXPRESSION_GROUP);
                if (!StringUtils.isEmpty(expressionValue))
                    return Pattern.compile(expressionValue, Pattern.UNICODE_CASE).matcher(actualValue).matches();
            }
        }
        return false;
    }

    /**
     * Сравнение строк
     * @param dataType Тип данных
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return True - если совпадают, иначе False
     */
    protected boolean areSameValues(DataType dataType, Object expected, Object actual) throws TypeCastException {
        // The comparison is delegated to the dbunit data type, which may throw TypeCastException
        // for values it cannot convert.
        return dataType.compare(expected, actual) == 0;
    }

    /**
     * Генерация сообщения
     * @param expected Ожидаемое значение
     * @param actual Фактическое значение
     * @return Сообщение
     */
    protected String getDiffMessage(Object expected, Object actual) {
        // A null value appears as "null" in the message.
        return String.format("expected: <%s> but was: <%s>", expected, actual);
    }
}
