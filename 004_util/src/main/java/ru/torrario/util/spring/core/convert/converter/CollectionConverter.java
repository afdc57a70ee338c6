/*
 * Turns an element converter into a whole-collection converter: each element goes through the
 * wrapped Converter in iteration order into a new ArrayList.
 */
package ru.torrario.util.spring.core.convert.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.springframework.core.convert.converter.Converter;

/**
 * Рализация {@code Converter} для преобразования коллекций объектов.
 */
public class CollectionConverter<S, T> implements Converter<Collection<S>, Collection<T>> {

    protected final Converter<S, T> converter;

    public CollectionConverter(Converter<S, T> converter) {
        this.converter = converter;
    }

    public Converter<S, T> getConverter() {
        return converter;
    }

    @Override
    public Collection<T> convert(Collection<S> sourceCollection) {
        // A null or empty source gives an immutable empty list, so callers must not add to the
        // result then; otherwise the result has the same size as the source.
        if (sourceCollection == null || sourceCollection.isEmpty()) {
            return Collections.emptyList();
        }

        Collection<T> resultCollection = new ArrayList<T>(sourceCollection.size());
        for (S source : sourceCollection) {
            resultCollection.add(converter.convert(source));
        }

        return resultCollection;
    }
}
