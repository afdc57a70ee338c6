/*
 * Converts text to and from a constant of the given enum type, treating blank text as null.
 */
package ru.torrario.util.spring.beans.factory.config;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

/**
 * Переводит строковое представление значения в конкретное значение объекта {@link Enum}.
 */
public class EnumEditor<E extends Enum<E>> extends PropertyEditorSupport {
    private final Class<E> enumClass;

    public EnumEditor(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            try {
                // Matching is by exact constant name after trimming, so " RED " gives RED. An
                // unknown name fails inside valueOf and is rethrown as IllegalArgumentException.
                super.setValue(Enum.valueOf(enumClass, String.valueOf(value).trim()));
            } catch (Throwable e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            super.setValue(value);
        }
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Null, empty or whitespace-only text clears the value instead of failing.
        if (StringUtils.hasText(text)) {
            setValue(text);
        } else {
            setValue(null);
        }
    }

    @Override
    public String getAsText() {
        E value = (E) getValue();
        return value != null ? value.name() : "";
    }
}
