/*
 * Converts separator-delimited text into a two-element Pair and back, treating blank text as null.
 */
package ru.torrario.util.spring.beans.factory.config;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

import ru.torrario.util.core.Pair;

/**
 * Переводит строковое представление значения в объект {@link Pair}.
 */
public class PairEditor<A, B> extends PropertyEditorSupport {
    private final Class<A> classA;
    private final Class<B> classB;
    /**
     * Passed to String.split, so it is read as a regular expression.
     */
    private final String separator;

    public PairEditor(Class<A> classA, Class<B> classB) {
        this(classA, classB, ",");
    }

    public PairEditor(Class<A> classA, Class<B> classB, String separator) {
        this.classA = classA;
        this.classB = classB;
        this.separator = separator;
    }

    private Pair<A, B> createPair(String value) {
        String[] data = String.valueOf(value).split(separator);
        // Exactly two parts are required. "a,b,c" gives three parts and fails, and "a," gives one
        // because split drops trailing empty strings.
        if (data.length != 2) {
            throw new IllegalArgumentException("Value should be in the format 'FIRST_VALUE, SECOND_VALUE'");
        }
        // For example, "x , y" with the default "," splits into "x " and " y". These trim to "x"
        // and "y" before the casts to classA and classB.
        return Pair.valueOf(classA.cast(data[0].trim()), classB.cast(data[1].trim()));
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            try {
                super.setValue(createPair(String.valueOf(value)));
            } catch (Throwable e) {
                // Any failure, including the wrong part count, reaches callers as
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        } else {
            super.setValue(value);
        }
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (StringUtils.hasText(text)) {
            setValue(text);
        } else {
            setValue(null);
        }
    }

    @Override
    public String getAsText() {
        Pair<?, ?> value = (Pair<?, ?>) getValue();
        return value != null ? value.toString() : "";
    }
}
