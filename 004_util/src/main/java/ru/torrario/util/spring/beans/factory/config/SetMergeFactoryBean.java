package ru.torrario.util.spring.beans.factory.config;

import java.util.HashSet;
import java.util.Set;

/**
 * FactoryBean, собирающий переданные сеты, или сеты, полученные из контекста (из бинов, которые начинаются с указанного префикса) в один
 */
public class SetMergeFactoryBean<T, S extends Set> extends CollectionMergeFactoryBean<T, S> {

    @Override
    @SuppressWarnings("unchecked")
    protected Class<S> getResultCollectionClass() {
        // Unchecked: S must be a type that HashSet satisfies. Duplicates across sources collapse
        // to one element.
        return (Class<S>) HashSet.class;
    }
}
