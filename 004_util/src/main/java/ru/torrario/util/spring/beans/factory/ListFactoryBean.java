/*
 * Builds a list from beans looked up by name in the context. A bean that is Iterable is flattened,
 * recursively, into its elements instead of being added itself. After flattening, each element
 * must be non-null and, when a value type was given, an instance of it.
 */
package ru.torrario.util.spring.beans.factory;

import java.util.ArrayList;
import java.util.List;

import ru.torrario.util.spring.Assert;

/**
 * Строит список из бинов, указанных в spring'овом контексте
 */
public class ListFactoryBean<T> extends AbstractListableFactoryBean<List<T>> {

    private final List<String> rawElementNames;
    private final Class<T> valueType;

    public ListFactoryBean(List<String> rawElementNames, Class<T> valueType) {
        super(List.class);
        this.rawElementNames = rawElementNames;
        this.valueType = valueType;
    }

    public ListFactoryBean(List<String> rawElementNames) {
        // Without a value type only the null check is applied to elements.
        this(rawElementNames, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<T> createInstance() throws Exception {
        List<T> result =  new ArrayList<T>();
        for (String rawElementName : rawElementNames) {
            Object rawElement = getListableBeanFactory().getBean(rawElementName);
            addElementToList(result, rawElement);
        }
        for (T elem : result) {
            Assert.notNull(elem, "Can't create list: null found");
            if (valueType != null) {
                Assert.isInstanceOf(valueType, elem, String.format("Can't create list: expected instance of %s, but found %s", valueType.getSimpleName(), elem.getClass().getCanonicalName()));
            }
        }
        return result;
    }

    private static <T> void addElementToList(final List<T> resultList, Object element) {
        // Nested iterables are flattened depth-first in order: bean a plus a bean holding [b, [c]]
        // gives [a, b, c]. The cast to T is unchecked, so element types are checked only after the
        // whole list is built.
        if (element instanceof Iterable) {
            ((Iterable) element).forEach(sub -> addElementToList(resultList, sub));
        } else {
            resultList.add((T) element);
        }
    }
}
