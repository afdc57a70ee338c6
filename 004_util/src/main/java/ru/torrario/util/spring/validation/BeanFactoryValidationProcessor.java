/*
 * Runs every configured validator once when the bean factory is post-processed, before ordinary
 * beans are created, and keeps going past failures instead of stopping at the first. Each
 * exception is logged and collected. If at least one was caught, a single
 * BeanDefinitionValidationException reporting the count aborts context startup. As a
 * PriorityOrdered processor whose order defaults to highest precedence, it runs ahead of ordinary
 * post-processors.
 */
package ru.torrario.util.spring.validation;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.CollectionUtils;

public class BeanFactoryValidationProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private int order = Ordered.HIGHEST_PRECEDENCE;
    /**
     * Defaults to an empty list, so with no validators set, post-processing does nothing.
     */
    private Collection<BeanFactoryValidator> validators = Collections.emptyList();

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setValidators(Collection<BeanFactoryValidator> validators) {
        this.validators = validators;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // A set, so if two validators throw the same exception instance, it is counted once; this
        // can happen when they share one ExceptionValidatorHandler.
        Set<Throwable> suppressed = Sets.newLinkedHashSet();
        for(BeanFactoryValidator validator : validators) {
            try {
                validator.validate();
            } catch(Exception ex) {
                // Each failure is logged here with its stack trace, and the thrown exception
                // carries just the count, so the log is where each failure's detail appears.
                LOG.error(ex.getMessage(), ex);
                suppressed.add(ex);
            }
        }

        if (!CollectionUtils.isEmpty(suppressed)) {
            throw new BeanDefinitionValidationException(String.format("Found '%d' fatal errors during validation of the application context", suppressed.size()));
        }
    }
}
