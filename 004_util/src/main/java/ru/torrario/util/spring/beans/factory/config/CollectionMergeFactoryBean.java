/*
 * Builds one collection by flattening several source iterables into a fresh instance of the class
 * named by the subclass. Sources come from setSourceCollections when set. Otherwise they come from
 * context beans of beansClass whose names match the prefix and the optional suffix.
 */
package ru.torrario.util.spring.beans.factory.config;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

import ru.torrario.util.core.StringUtil;

public abstract class CollectionMergeFactoryBean<T, C extends Collection> extends AbstractFactoryBean<C> {

    private Iterable<Iterable<T>> sourceCollections;

    private String beansNamePrefix;
    private String beansNameSuffix;
    /**
     * Defaults to the result collection class, for example ArrayList for ListMergeFactoryBean. The
     * initializer calls the abstract method during construction, so implementations must not
     * depend on subclass state.
     */
    private Class<C> beansClass = getResultCollectionClass();

    @SuppressWarnings("unchecked")
    @Override
    protected C createInstance() throws Exception {
        C result = createResultCollection();

        Iterable<Iterable<T>> collections = getSourceCollections();
        if (collections != null) {
            // Elements are added in source order, so a Set result collapses duplicates. With no
            // sources the result stays empty.
            Iterables.addAll(result, Iterables.concat(collections));
        }

        return result;
    }

    protected Iterable<Iterable<T>> getSourceCollections() {
        // Explicit sources win, and the context is searched only when none were set.
        return sourceCollections != null ? sourceCollections : getSourceCollectionsFromSpringContext();
    }

    protected Iterable<Iterable<T>> getSourceCollectionsFromSpringContext() {
        // Without a prefix there is no context lookup, and the result is an empty collection.
        if (StringUtil.isEmpty(beansNamePrefix)) {
            return null;
        }
        ListableBeanFactory factory = BeanFactoryUtils.getListableBeanFactory(getBeanFactory());

        String[] beanNames = factory.getBeanNamesForType(beansClass);
        List<Iterable<T>> collectionBeans = new ArrayList<Iterable<T>>();
        for (String beanName : beanNames) {
            // For example, prefix "menu." with suffix ".items" accepts "menu.admin.items" but not
            // "menu.admin". A null suffix accepts any ending.
            if (beanName.startsWith(beansNamePrefix) && (beansNameSuffix == null || beanName.endsWith(beansNameSuffix))) {
                collectionBeans.add(factory.getBean(beanName, beansClass));
            }
        }
        return collectionBeans;
    }

    @Override
    public Class<?> getObjectType() {
        return getResultCollectionClass();
    }

    protected C createResultCollection() {
        try {
            // The class needs an accessible no-argument constructor. Both reflective failures are
            // rethrown as BeanCreationException.
            return getResultCollectionClass().newInstance();
        } catch (InstantiationException e) {
            throw new BeanCreationException("Error creating new instance of class " + getResultCollectionClass(), e);
        } catch (IllegalAccessException e) {
            throw new BeanCreationException("Error creating new instance of class " + getResultCollectionClass(), e);
        }
    }

    protected abstract Class<C> getResultCollectionClass();

    public void setSourceCollections(Iterable<Iterable<T>> sourceCollections) {
        this.sourceCollections = sourceCollections;
    }

    public void setBeansNamePrefix(String beansNamePrefix) {
        this.beansNamePrefix = beansNamePrefix;
    }

    public void setBeansNameSuffix(String beansNameSuffix) {
        this.beansNameSuffix = beansNameSuffix;
    }

    public void setBeansClass(Class<C> beansClass) {
        this.beansClass = beansClass;
    }
}
