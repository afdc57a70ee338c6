package ru.torrario.util.core;

import java.io.Serializable;

/**
 * Базовый интерфейс для всех перечисляемых типов, имеющих название и порядковый номер
 */
public interface EnumeratedType extends Serializable {

    /**
     * Same signatures as java.lang.Enum, so any enum implements this interface without extra code.
     */
    int ordinal();

    String name();
}
