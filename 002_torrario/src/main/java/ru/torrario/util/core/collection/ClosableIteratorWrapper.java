/*
 * Forwards iteration to the wrapped iterator, and on close closes it together with each additional
 * resource. Entries that are not AutoCloseable, including null and a plain iterator, are skipped.
 */
package ru.torrario.util.core.collection;

import java.io.IOException;
import java.util.Iterator;

import ru.torrario.collections.CloseableIterator;

/**
 * Closes the iterator and every additional {@link AutoCloseable} resource together.
 */
class ClosableIteratorWrapper<E> implements CloseableIterator<E> {

    private final Iterator<E> iterator;
    private final Object[] additionalResources;

    ClosableIteratorWrapper(Iterator<E> iterator, Object... additionalResources) {
        this.iterator = iterator;
        this.additionalResources = additionalResources;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public E next() {
        return iterator.next();
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    @Override
    public void close() throws IOException {
        IOException error = null;
        // The iterator comes first, followed by the additional resources in the order they were
        // given.
        for (Object resource : ArrayUtil.join(new Object[]{iterator}, additionalResources)) {
            if (!(resource instanceof AutoCloseable)) continue;
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception ex) {
                // Keeps going after a failure so later resources are still closed. Only the first
                // failure is rethrown, wrapped in IOException unless it already is one; later
                // failures are dropped.
                if (error == null) error = ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }
        if (error != null) throw error;
    }
}
