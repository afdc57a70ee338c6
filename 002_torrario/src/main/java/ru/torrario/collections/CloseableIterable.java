/*
 * Iterable whose iterator is a resource that must be closed after use.
 */
package ru.torrario.collections;

public interface CloseableIterable<E> extends Iterable<E> {

    @Override
    CloseableIterator<E> iterator();
}
