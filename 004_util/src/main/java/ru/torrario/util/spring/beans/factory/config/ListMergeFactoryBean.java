package ru.torrario.util.spring.beans.factory.config;

import java.util.ArrayList;
import java.util.List;

/**
 * FactoryBean, собирающий переданные списки, или списки, полученные из контекста (из бинов, которые начинаются с указанного префикса) в один
 */
public class ListMergeFactoryBean<T, L extends List> extends CollectionMergeFactoryBean<T, L> {

    @SuppressWarnings("unchecked")
    @Override
    protected Class<L> getResultCollectionClass() {
        // Unchecked: L must be a type that ArrayList satisfies, or callers get ClassCastException
        // on use.
        return (Class<L>) ArrayList.class;
    }
}
