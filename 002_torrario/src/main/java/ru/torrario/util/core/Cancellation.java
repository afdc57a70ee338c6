package ru.torrario.util.core;

/**
 * Интерфейс долгих операций для возможности их отмены
 */
public interface Cancellation {

    /**
     * Polled during long operations. Cancellations.never() always answers false.
     */
    boolean isPerformed();
}
