package ru.torrario.util.spring.core.convert.converter;

import com.google.common.base.Function;

import org.dozer.Mapper;
import org.springframework.core.convert.converter.Converter;

/**
 * Реализация {@code Converter} использующая {@code Mapper} для выполнения преобразования данных. Позволяет использовать в формате {@code Converter} и {@code Function} {@code Mapper}
 */
public class MapperConverter<S, T> implements Converter<S, T>, Function<S, T> {

    private final Mapper mapper;
    private final Class<T> targetClass;

    public MapperConverter(Mapper mapper, Class<T> targetClass) {
        this.mapper = mapper;
        this.targetClass = targetClass;
    }

    @Override
    public T convert(S source) {
        return mapper.map(source, targetClass);
    }

    @Override
    public T apply(S input) {
        return convert(input);
    }
}
