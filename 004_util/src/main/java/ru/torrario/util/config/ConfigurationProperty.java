/*
 * Immutable value holding a property's name, string value, source and optional value type; every
 * field is final and set only by the constructors.
 */
package ru.torrario.util.config;

import java.io.Serializable;

/**
 * Конфигурационное свойство: имя, строковое значение, источник и необязательный тип значения
 */
public class ConfigurationProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String source;
    private final Class<?> type;

    /**
     * Leaves the type null for properties without a declared value type.
     */
    public ConfigurationProperty(String name, String value, String source) {
        this(name, value, source, null);
    }

    public ConfigurationProperty(String name, String value, String source, Class<?> type) {
        this.name = name;
        this.value = value;
        this.source = source;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSource() {
        return source;
    }

    public Class<?> getType() {
        return type;
    }
}
