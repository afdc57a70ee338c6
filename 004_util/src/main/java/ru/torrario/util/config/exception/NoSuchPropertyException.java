/*
 * Unchecked exception that carries only a message, for a property name that is not present.
 */
package ru.torrario.util.config.exception;

/**
 * Свойство не найдено
 */
public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String message) {
        super(message);
    }
}
