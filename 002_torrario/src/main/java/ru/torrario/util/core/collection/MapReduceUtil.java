/*
 * Groups source elements into lists by a key function, then turns each group into one value with a
 * reducer; an optional filter drops elements before grouping.
 */
package ru.torrario.util.core.collection;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MapReduceUtil {

    private MapReduceUtil() {
    }

    public static <D, S, K> Map<K, D> mapReduce(Iterable<S> source, final Predicate<S> filter, final Function<S, K> mapper, final Function<List<S>, D> reducer) {
        // A null filter keeps every element.
        Iterable<S> filteredSource = filter == null ? source : Iterables.filter(source, filter);
        final Map<K, List<S>> map = map(filteredSource, mapper);
        // Maps.transformValues gives a lazy view, so the reducer runs on each value lookup, not
        // once up front.
        return Maps.transformValues(map, reducer);
    }

    public static <D, S, K> Map<K, D> mapReduce(Iterable<S> source, final Function<S, K> mapper, final Function<List<S>, D> reducer) {
        return mapReduce(source, null, mapper, reducer);
    }

    public static <S, K> Map<K, List<S>> map(Iterable<S> source, final Function<S, K> mapper) {
        final Map<K, List<S>> map = new HashMap<>();
        for (S s : source) {
            K key = mapper.apply(s);
            // Lists keep source order; e.g. keys a,b,a give a=[1st,3rd], b=[2nd].
            List<S> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            list.add(s);
        }
        return map;
    }
}
