/*
 * Handler that does nothing on success and, on failure, throws an exception created once at
 * construction, so the validation processor records the failure. The class-based constructors
 * create that exception reflectively through its public String constructor. The last one first
 * fills the message's SLF4J {} placeholders from the arguments.
 */
package ru.torrario.util.spring.validation.handler;

import org.slf4j.helpers.MessageFormatter;

import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public class ExceptionValidatorHandler<T extends RuntimeException> implements BeanFactoryValidatorHandler {

    private T exception;

    public ExceptionValidatorHandler(T exception) {
        this.exception = exception;
    }

    public ExceptionValidatorHandler(Class<T> exceptionClass, String exceptionMessage) throws Exception {
        this(exceptionClass.getConstructor(String.class).newInstance(exceptionMessage));
    }

    public ExceptionValidatorHandler(Class<T> exceptionClass, String exceptionMessage, Object[] exceptionMessageArguments) throws Exception {
        this(exceptionClass.getConstructor(String.class).newInstance(MessageFormatter.arrayFormat(exceptionMessage, exceptionMessageArguments).getMessage()));
    }

    @Override
    public void success() {}

    @Override
    public void failure() {
        // The same exception instance is thrown on every failure.
        throw exception;
    }
}
