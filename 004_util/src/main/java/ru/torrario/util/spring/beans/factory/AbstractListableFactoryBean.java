/*
 * Base for factory beans that look up other beans in their context. The bean factory Spring sets
 * is turned into a ListableBeanFactory for subclasses. The object type reported to Spring is fixed
 * by the constructor argument.
 */
package ru.torrario.util.spring.beans.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

import ru.torrario.util.spring.beans.factory.config.BeanFactoryUtils;

/**
 * Абстрактный бин-фабрика, умеющий искать содержимое бинов в контексте
 */
public abstract class AbstractListableFactoryBean<T> extends AbstractFactoryBean<T> {

    protected Logger LOG = LoggerFactory.getLogger(getClass());
    protected final Class<?> targetClass;

    public AbstractListableFactoryBean(Class<? super T> targetClass) {
        this.targetClass = targetClass;
    }

    protected ListableBeanFactory getListableBeanFactory() {
        return BeanFactoryUtils.getListableBeanFactory(getBeanFactory());
    }

    /**
     * Final, so a subclass cannot report a type other than the one it gave to the constructor.
     */
    @Override
    public final Class<?> getObjectType() {
        return targetClass;
    }

}
