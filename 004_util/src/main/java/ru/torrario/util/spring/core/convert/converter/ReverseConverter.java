/*
 * Adds to Converter a reverseConvert that maps a T back to an S.
 */
package ru.torrario.util.spring.core.convert.converter;

import org.springframework.core.convert.converter.Converter;

/**
 * Универсальный обратимый конвектор типов
 */
public interface ReverseConverter<S, T> extends Converter<S, T> {
    
    S reverseConvert(T source);
}
