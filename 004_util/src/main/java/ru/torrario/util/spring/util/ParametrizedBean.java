/*
 * Receives the parameter list that a ParametrizedListFactoryBean passes to its elements.
 */
package ru.torrario.util.spring.util;

import java.util.List;

public interface ParametrizedBean {

    void setParameters(List<String> parameters);

}
