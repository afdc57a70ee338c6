/*
 * Wraps an iterator so that iteration ends once the shared Cancellation reports it is performed:
 * hasNext turns false, and next throws NoSuchElementException. Cancellation is checked on every
 * call, so it can take effect between any two elements. remove goes straight to the delegate, and
 * close closes the delegate only when it is Closeable.
 */
package ru.torrario.util.core.collection;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.Cancellation;

/**
 * Iterator that ends as soon as its {@link Cancellation} is performed.
 */
class CancellableIterator<E> implements CloseableIterator<E> {

    private final Iterator<E> delegate;
    private final Cancellation cancellation;

    CancellableIterator(Iterator<E> delegate, Cancellation cancellation) {
        this.delegate = delegate;
        this.cancellation = cancellation;
    }

    @Override
    public boolean hasNext() {
        // Checks cancellation first, so once cancelled the delegate's hasNext is never called.
        return !cancellation.isPerformed() && delegate.hasNext();
    }

    @Override
    public E next() {
        if (cancellation.isPerformed()) throw new NoSuchElementException("cancelled");
        return delegate.next();
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    @Override
    public void close() throws IOException {
        if (delegate instanceof Closeable) ((Closeable) delegate).close();
    }
}
