/*
 * Lets a Spring Converter be used wherever a Guava Function is expected; apply passes each input
 * unchanged to convert.
 */
package ru.torrario.util.spring.core.convert.converter;

import com.google.common.base.Function;

import org.springframework.core.convert.converter.Converter;

public class ConverterToFunctionAdapter<S, T> implements Function<S, T> {

    private final Converter<S, T> converter;

    public ConverterToFunctionAdapter(Converter<S, T> converter) {
        this.converter = converter;
    }

    @Override
    public T apply(S input) {
        return converter.convert(input);
    }
}
