package ru.torrario.util.core.collection;

import com.google.common.base.Function;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.torrario.collections.CloseableIterator;

/**
 * Cuts pages into batches for apply; from the first item doPostpone flags, the rest of that page
 * waits for the next call.
 */
public abstract class PostponingIterator<S, T> implements CloseableIterator<T>, Function<List<S>, T> {

	private final Iterator<List<S>> pageIterator;
	private final boolean mergePages;

	private List<S> postponed;

	public PostponingIterator(Iterator<List<S>> pageIterator) {
		this(pageIterator, true);
	}

	protected PostponingIterator(Iterator<List<S>> pageIterator, boolean mergePages) {
		this.pageIterator = pageIterator;
		this.mergePages = mergePages;
	}

	@Override
	public boolean hasNext() {
		// Stays true after the pages end while deferred items remain.
		return pageIterator.hasNext() || postponed != null;
	}

	@Override
	public T next() {
		boolean stop = false;

		// список ресурсов для обработки
		List<S> result = new LinkedList<>();

		// накатываю отложенные
		if (postponed != null) {
			// Deferred items go first; this call replaces postponed with its own leftovers.
			stop = processSources(postponed, result);
		}

		if (mergePages) {
			// обрабатываю страницу пока список обработки не насытиться
			// или не закончатся страницы
			while (!stop && pageIterator.hasNext()) {
				stop = processSources(fetchNextPage(), result);
			}
		} else {
			// если результирующий список пока что пуст, нужно добавить
			// страницу целиком
			if (result.isEmpty() && pageIterator.hasNext()) {
				// A page is read only when the deferred items yielded nothing.
				processSources(fetchNextPage(), result);
			}
		}

		return apply(result);
	}

	protected List<S> fetchNextPage() {
		return pageIterator.next();
	}

	// отмечаем ресурс, как отложено на следующий парсинг если есть хоть один
	// отложенный
	private boolean processSources(List<S> sources, List<S> result) {
		// список элементов, отложенных до следующего вызова next()
		List<S> newDeferredTargets = new LinkedList<>();
		boolean stop = false;
		for (S source : sources) {
			// Once set, stop sticks; a batch always keeps its first item.
			stop = stop || doPostpone(source);
			if (!result.isEmpty() && stop) {
				// после точки остановки элемент откладывается
				newDeferredTargets.add(source);
			} else
				// иначе добавляю в результирующий список
				result.add(source);
		}
		// Null means nothing is deferred.
		postponed = newDeferredTargets.isEmpty() ? null : newDeferredTargets;
		return stop;
	}

	protected abstract boolean doPostpone(S source);

	@Override
	public void close() throws IOException {
		if (pageIterator instanceof Closeable) {
			((Closeable) pageIterator).close();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Not supported.");
	}

}
