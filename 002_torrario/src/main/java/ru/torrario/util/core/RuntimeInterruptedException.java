/*
 * Unchecked wrapper for an InterruptedException that reuses its message and keeps it as the cause.
 */
package ru.torrario.util.core;

/**
 * Непроверяемая обертка для {@link InterruptedException}
 */
public class RuntimeInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeInterruptedException(InterruptedException cause) {
        super(cause.getMessage(), cause);
    }
}
