/*
 * One startup check; the processor counts any exception it throws as a failure.
 */
package ru.torrario.util.spring.validation;

public interface BeanFactoryValidator {

    void validate();
}
