/*
 * Iterator that also needs closing, so it can hold open resources.
 */
package ru.torrario.collections;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E>, Closeable {
}
