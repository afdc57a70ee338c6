/*
 * Supplies stock Cancellation objects. never() returns a shared enum singleton whose isPerformed
 * is always false.
 */
package ru.torrario.util.core;

/**
 * Набор стандартных объектов для отмены долгих операций
 */
public abstract class Cancellations {

    private Cancellations() {
    }

    private enum NeverCancellation implements Cancellation {
        INSTANCE;

        @Override
        public boolean isPerformed() {
            return false;
        }
    }

    public static Cancellation never() {
        return NeverCancellation.INSTANCE;
    }
}
