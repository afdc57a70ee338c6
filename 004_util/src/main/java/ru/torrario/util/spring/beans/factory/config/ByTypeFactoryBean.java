/*
 * Produces an unmodifiable list of the singletons of a given type that the owning factory has
 * already created, sorted by OrderComparator. Creation fails unless the owning factory is a
 * DefaultListableBeanFactory.
 */
package ru.torrario.util.spring.beans.factory.config;

import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.Ordered;

import ru.torrario.util.spring.Assert;

/**
 * Фабрика для получения бинов переданного типа из {@link ListableBeanFactory} владельца бина.
 * @see BeanFactoryUtils#getInitializedSingletonsOfType(DefaultListableBeanFactory, Class)
 */
@RequiredArgsConstructor
public class ByTypeFactoryBean<T> extends AbstractFactoryBean<List<T>> implements Ordered {

    /**
     * Lombok makes the generated constructor reject a null type.
     */
    @NonNull
    private final Class<T> type;

    /**
     * Наименьший приоритет
     */
    @Override
    public int getOrder() {
        // When OrderComparator sorts beans, this one comes after any bean with a smaller order
        // value.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public Class<?> getObjectType() {
        return List.class;
    }

    @Override
    protected List<T> createInstance() throws Exception {
        // Throws IllegalArgumentException when the owning factory is not listable.
        ListableBeanFactory beanFactory = BeanFactoryUtils.getListableBeanFactory(getBeanFactory());
        Assert.isInstanceOf(DefaultListableBeanFactory.class, beanFactory);

        // Beans that have not been instantiated yet are left out, and no matches gives an empty
        // list.
        List<T> resultBeans = BeanFactoryUtils.getInitializedSingletonsOfType((DefaultListableBeanFactory) beanFactory, type);
        return Collections.unmodifiableList(resultBeans);
    }
}
