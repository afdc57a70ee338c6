/*
 * Adds four optional hooks to EventHandler, each empty by default, so implementations override
 * only those they need.
 */
package ru.torrario.util.core.event;

public interface EventIteratorCallback<T> extends EventHandler<T> {

    default void beforeIterate() throws Exception {
    }

    default void afterIterate() throws Exception {
    }

    default void throwIterate(Throwable ex) throws Exception {
    }

    default void finallyIterate() {
    }
}
