/*
 * Unchecked exception that carries only a message, for adding a property whose name already
 * exists.
 */
package ru.torrario.util.config.exception;

/**
 * Свойство уже существует
 */
public class PropertyDuplicateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PropertyDuplicateException(String message) {
        super(message);
    }
}
