/*
 * Adapts a plain Iterable into a closeable one whose iterators are built by CancellableIterator
 * from the delegate's iterator and the stored Cancellation.
 */
package ru.torrario.util.core.collection;

import ru.torrario.collections.CloseableIterable;
import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.Cancellation;

public class CancellableIterable<E> implements CloseableIterable<E> {

    private final Iterable<E> delegate;
    private final Cancellation cancellation;

    public CancellableIterable(Iterable<E> delegate, Cancellation cancellation) {
        this.delegate = delegate;
        this.cancellation = cancellation;
    }

    @Override
    public CloseableIterator<E> iterator() {
        // Each call asks the delegate for a fresh iterator, so cursors are not shared.
        return new CancellableIterator<>(delegate.iterator(), cancellation);
    }

}
