/*
 * Builds the list through the superclass, then walks it once to hand the configured parameters on.
 */
package ru.torrario.util.spring.util;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.config.ListFactoryBean;

/**
 * Фабрика списков. Если фабрикуемые объекты реализуют {@link ParametrizedBean},
 * то методом {@link ParametrizedBean#setParameters} передаются переданные параметры
 */
public class ParametrizedListFactoryBean extends ListFactoryBean {

    /**
     * Empty by default, so elements receive an empty list rather than null when no parameters are
     * set.
     */
    private List<String> parameters = Collections.emptyList();

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List createInstance() {
        List result = super.createInstance();
        // All elements share one list instance; elements that are not ParametrizedBean are left
        // untouched.
        for (Object elem : result) {
            if (elem instanceof ParametrizedBean) {
                ((ParametrizedBean) elem).setParameters(this.parameters);
            }
        }
        return result;
    }

}
