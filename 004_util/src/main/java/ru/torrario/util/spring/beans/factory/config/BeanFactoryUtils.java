package ru.torrario.util.spring.beans.factory.config;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.OrderComparator;

import ru.torrario.util.core.collection.ArrayUtil;

/**
 * Static convenience methods for working with Spring {@link BeanFactory}s.
 * Аналог {@link org.springframework.beans.factory.BeanFactoryUtils}
 */
public abstract class BeanFactoryUtils extends org.springframework.beans.factory.BeanFactoryUtils {

    protected BeanFactoryUtils() {}

    /**
     * Возвращается коллекция указанного типа, которая содержит все бины фабрики,
     * которые являются синглтоном и инстансом переданного класса.
     * Возвращаются только уже созданные синглтоны, отсортированные с помощью {@link OrderComparator}
     * @param classes класс, которому по {@link Class#isInstance(Object)} должны соответствовать бины
     * @return список найденных бинов
     */
    public static <T> List<T> getInitializedSingletonsOfType(DefaultListableBeanFactory beanFactory, Class<T> classes) {
        // Prototypes are skipped, and no factory bean is initialized just to learn its type.
        // getSingleton gives null for beans not yet created, and those are dropped, so nothing is
        // instantiated here. Non-Ordered beans sort last. With no names the result is an immutable
        // empty list.
        String[] beanNames = beanFactory.getBeanNamesForType(classes, false, false);
        // Берутся только уже созданные синглтоны
        return !ArrayUtil.isEmpty(beanNames) ?
            Stream.of(beanNames)
                .map(beanFactory::getSingleton)
                .filter(Objects::nonNull)
                .sorted(OrderComparator.INSTANCE)
                .map(classes::cast)
                .collect(Collectors.toList()) :
            Collections.<T>emptyList();
    }

    /**
     * Приводит фабрику к {@link ListableBeanFactory}, иначе бросает {@link IllegalArgumentException}
     * @param beanFactory instance of {@link ListableBeanFactory}
     */
    public static ListableBeanFactory getListableBeanFactory(BeanFactory beanFactory) {
        // A null factory fails the instanceof test and gets the same IllegalArgumentException.
        if (beanFactory instanceof ListableBeanFactory) {
            return (ListableBeanFactory) beanFactory;
        } else {
            throw new IllegalArgumentException(String.format("BeanFactory is not instance of '%s'", ListableBeanFactory.class.getName()));
        }
    }
}
