/*
 * Callbacks a validator makes with its outcome, success or failure.
 */
package ru.torrario.util.spring.validation;

public interface BeanFactoryValidatorHandler {

    void success();

    void failure();
}
