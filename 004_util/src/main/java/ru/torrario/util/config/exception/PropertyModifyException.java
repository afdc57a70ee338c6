/*
 * Unchecked exception that keeps both a message and the cause that stopped a property change.
 */
package ru.torrario.util.config.exception;

/**
 * Свойство не может быть изменено
 */
public class PropertyModifyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PropertyModifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
