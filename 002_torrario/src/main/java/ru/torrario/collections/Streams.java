/*
 * Static helpers over Iterables and stream collectors. Element lookups run each source through a
 * sequential stream built from its spliterator. The map collectors gather into LinkedHashMaps so
 * entries keep encounter order, and they differ only in how repeated keys are handled.
 */
package ru.torrario.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public abstract class Streams {

    private Streams() {
    }

    /**
     * A null source yields null rather than throwing; otherwise elements are tested in iteration
     * order and the first one passing the filter is returned, or null when none passes.
     */
    public static <T> T firstOrNull(Iterable<T> source, Predicate<T> filter) {
        return source != null ? StreamSupport.stream(source.spliterator(), false).filter(filter).findFirst().orElse(null) : null;
    }

    public static <T> T firstOrNull(Iterable<T> source) {
        return firstOrNull(source, v -> true);
    }

    /**
     * A null source and an empty one both end in the same NoSuchElementException made by the
     * supplier.
     */
    public static <T> T firstOf(Iterable<T> source) throws NoSuchElementException {
        Supplier<NoSuchElementException> exceptionSupplier = () -> new NoSuchElementException("Can't extract first element of collection. Cause by: collection is empty");
        if (source != null) {
            return StreamSupport.stream(source.spliterator(), false).findFirst().orElseThrow(exceptionSupplier);
        }
        throw exceptionSupplier.get();
    }

    public static <T> T lastOrNull(Iterable<T> source) {
        // The reducer always keeps its right operand, so the result is the last element; the whole
        // iterable is walked to reach it.
        return source != null ? StreamSupport.stream(source.spliterator(), false).reduce((a, b) -> b).orElse(null) : null;
    }

    public static <K, V> Collector<Map.Entry<K, V>, ?, LinkedHashMap<K, V>> toUniqueLinkedHashMap() {
        return toUniqueLinkedHashMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    /**
     * A repeated key makes the merge function throw UnsupportedOperationException, so collecting
     * fails rather than dropping a value.
     */
    public static <T, K, V> Collector<T, ?, LinkedHashMap<K, V>> toUniqueLinkedHashMap(Function<T, K> keyMapper, Function<T, V> valueMapper) {
        return Collectors.toMap(keyMapper, valueMapper,
                (k1, k2) -> {
                    throw new UnsupportedOperationException();
                },
                LinkedHashMap::new
        );
    }

    public static <K, V> Collector<Map.Entry<K, V>, ?, LinkedHashMap<K, V>> toLinkedHashMap() {
        return toLinkedHashMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    /**
     * On a repeated key the later value replaces the earlier one while the key keeps its first
     * position: (a,1),(b,2),(a,3) gives {a=3, b=2}.
     */
    public static <T, K, V> Collector<T, ?, LinkedHashMap<K, V>> toLinkedHashMap(Function<T, K> keyMapper, Function<T, V> valueMapper) {
        return Collectors.toMap(keyMapper, valueMapper,
                (k1, k2) -> k2,
                LinkedHashMap::new);
    }
}
