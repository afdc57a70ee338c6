package ru.torrario.util.core;

import java.util.function.Predicate;

/**
 * Вариация на тему {@link java.util.StringJoiner}
 */
public class PartsJoiner {

// -------------------------- Поля --------------------------

    /** Разделитель полей */
    private String delimiter;

    /**
     * Stays null until the first non-empty value is added; this is how toString tells "nothing
     * added" from an empty result.
     */
    private StringBuilder builder;

    public PartsJoiner(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Задать новый разделитель
     *
     * @param delimiter новый разделитель
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner setDelimiter(String delimiter) {
        // The delimiter is read at append time, so a change only affects joins made after it.
        this.delimiter = delimiter;
        return this;
    }

    @Override
    public String toString() {
        // Returns null, not "", when nothing has been added.
        return toString(null);
    }

    /**
     * Получить отформатированную строку
     *
     * @param whenEmptyValue значение, если не сохранено ничего, что включить в строку
     * @return отформатированная строка или <code>#whenEmptyValue</code>,
     *      если не было добавлено ни одного значения.
     */
    public String toString(String whenEmptyValue) {
        return builder != null ? builder.toString() : whenEmptyValue;
    }

    /**
     * Добавление непустого объекта
     *
     * @param value добавляемый объект
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner add(Object value) {
        if (isNotEmpty(value)) {
            // With delimiter ", ", the calls add("a"), add(""), add("b") give "a, b", because
            // empty strings are skipped.
            appender().append(value);
        }
        return this;
    }

    /**
     * Добавление группы объектов
     *
     * @param values добавляемые объекты
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner addAll(Iterable<?> values) {
        if (values != null) {
            for (Object value : values) {
                add(value);
            }
        }
        return this;
    }

    /**
     * Добавление объекта с префиксом
     * Между префиксом и значением ничего не добавляется
     *
     * @param prefix префикс перед добавляемым объектом
     * @param value добавляемый объект
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner addWithPrefix(String prefix, Object value) {
        return addWithPrefix(prefix, null, value);
    }

    /**
     * Добавление объекта с префиксом
     * Между префиксом и значением добавляется заданный разделитель
     *
     * @param prefix префикс перед добавляемым объектом
     * @param value добавляемый объект
     * @param prefixDelimiter разделитель
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner addWithPrefix(String prefix, String prefixDelimiter, Object value) {
        return addWithPrefix(prefix, prefixDelimiter, testPrefix -> !StringUtil.isEmpty(testPrefix), value);
    }

    /**
     * Добавление объекта с префиксом
     * Префикс и заданный разделитель после него добавляются, только если
     * префикс удовлетворяет условиям заданного предиката
     *
     * @param prefix префикс перед добавляемым объектом
     * @param value добавляемый объект
     * @param prefixDelimiter разделитель
     * @param prefixCondition предикат для фильтрации префикса
     * @return текущий объект-конкатенатор, дающий возможность делать последовательные вызовы
     */
    public PartsJoiner addWithPrefix(String prefix, String prefixDelimiter, Predicate<String> prefixCondition, Object value) {
        // When the value is empty, nothing is written, not even the prefix.
        if (isNotEmpty(value)) {
            StringBuilder sb = appender();
            // A prefix that fails the predicate is dropped together with its delimiter, but the
            // value is still added.
            if (prefixCondition.test(prefix)) {
                sb.append(prefix);
                if (prefixDelimiter != null) {
                    sb.append(prefixDelimiter);
                }
            }
            sb.append(value);
        }
        return this;
    }

    /**
     * Определение аппендера
     *
     * @return текущий аппендер или новый аппендер
     */
    private StringBuilder appender() {
        // Appends the delimiter as a side effect, so it must only be called when a part will
        // follow.
        if (this.builder == null) {
            return this.builder = new StringBuilder();
        } else {
            if (delimiter != null) {
                this.builder.append(delimiter);
            }
            return this.builder;
        }
    }

    /**
     * Определение непустоты объекта
     *
     * @param value анализируемый объект
     * @return <code>true</code> - если объект не пустой, <code>false</code> в противном случае
     */
    private static boolean isNotEmpty(Object value) {
        if (value == null) {
            return false;
        }

        // Only null and empty Strings count as empty; any other object is appended even if its
        // toString() is empty.
        return !(value instanceof String) || !StringUtil.isEmpty((String) value);
    }

// -------------------------- Получение значений --------------------------

    public String getDelimiter() {
        return delimiter;
    }
}
