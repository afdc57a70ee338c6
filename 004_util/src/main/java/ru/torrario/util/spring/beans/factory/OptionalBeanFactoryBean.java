/*
 * Returns the bean named optionalBeanName when the context contains it, and otherwise the bean
 * named defaultBeanName. Both lookups require the target type given to the constructor.
 */
package ru.torrario.util.spring.beans.factory;

/**
 * Бин-фабрика, позволяющая указывать бин по умолчанию для случая, если более частный не указан
 */
public class OptionalBeanFactoryBean extends AbstractListableFactoryBean {

    private final String optionalBeanName;
    private final String defaultBeanName;

    public OptionalBeanFactoryBean(Class targetClass, String optionalBeanName, String defaultBeanName) {
        super(targetClass);
        this.optionalBeanName = optionalBeanName;
        this.defaultBeanName = defaultBeanName;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object createInstance() throws Exception {
        // containsBean checks only that the name is present. An optional bean of the wrong type
        // therefore makes getBean throw instead of falling back to the default.
        if (getListableBeanFactory().containsBean(optionalBeanName)) {
            return getListableBeanFactory().getBean(optionalBeanName, targetClass);
        }
        return getListableBeanFactory().getBean(defaultBeanName, targetClass);
    }


}
