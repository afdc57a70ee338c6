package ru.torrario.util.core.collection;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.RuntimeInterruptedException;
import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

/**
 * Обертка для итерации в отдельном потоке
 * @param <T> элементы итератора
 */
public class AsyncIterator<T> extends AbstractIterator<List<T>> implements CloseableIterator<List<T>> {

    private static final int DEFAULT_FETCH_SIZE = 1000;
    /**
     * With one queued page, the worker runs at most one full page ahead of the consumer, plus the
     * page it is filling.
     */
    private static final int DEFAULT_QUEUE_SIZE = 1;

    private final EventIteratorCallback<EventHandler<T>> pageProcessor;
    private final int fetchSize;
    /**
     * The end marker, told apart by identity from an empty remainder page.
     */
    private final List<T> endMarker = Collections.emptyList();

    private BlockingQueue<List<T>> queue;
    private ExecutorService executor;
    private Future<?> iterableFuture;
    /**
     * Written by the worker thread and read by the consumer thread, hence volatile.
     */
    private volatile Throwable throwable;
    private volatile boolean closed;

    /**
     * Создает обертку для итератора по элементам
     * {@link AsyncIterator#AsyncIterator(EventIteratorCallback, int, int)} DEFAULT_FETCH_SIZE, DEFAULT_QUEUE_SIZE
     * @param pageProcessor итератор
     */
    public AsyncIterator(EventIteratorCallback<EventHandler<T>> pageProcessor) {
        this(pageProcessor, DEFAULT_FETCH_SIZE);
    }

    /**
     * Создает обертку для итератора по элементам
     * {@link AsyncIterator#AsyncIterator(EventIteratorCallback, int, int)} DEFAULT_QUEUE_SIZE
     * @param pageProcessor итератор
     * @param fetchSize размер блока для итератора
     */
    public AsyncIterator(EventIteratorCallback<EventHandler<T>> pageProcessor, int fetchSize) {
        this(pageProcessor, fetchSize, DEFAULT_QUEUE_SIZE);
    }

    /**
     * Создает обертку для итератора по элементам
     * @param pageProcessor итератор
     * @param fetchSize размер блока для итератора
     * @param maxQueueSize максимальное число блоков в очереди
     */
    public AsyncIterator(EventIteratorCallback<EventHandler<T>> pageProcessor, int fetchSize, int maxQueueSize) {
        Preconditions.checkArgument(fetchSize > 0, "Fetch size too small");
        Preconditions.checkArgument(maxQueueSize > 0, "Cache size too small");

        this.pageProcessor = pageProcessor;
        this.fetchSize = fetchSize;
        this.throwable = null;
        this.closed = false;

        queue = CollectionUtil.createFixedBlockingQueue(maxQueueSize);
        // A single worker thread starts iterating immediately, in the constructor, not on the
        // first hasNext().
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(String.format("%sExecutor", getClass().getSimpleName())).build());
        iterableFuture = executor.submit(new IterableThread());
    }

    @Override
    protected List<T> computeNext() {
        List<T> page = takeNextPage();
        // An empty page is the end marker. The worker always puts one in its finally block, so
        // take() cannot wait forever once the worker ends. A trailing empty remainder page also
        // ends iteration.
        if (page == null || page.isEmpty()) {
            doClose();
            return endOfData();
        }

        return page;
    }

    private List<T> takeNextPage() {
        try {
            List<T> result = queue.take();
            // Checked after every take, so a failure recorded by the worker is rethrown rather
            // than ending iteration normally. InterruptedException keeps its own wrapper type.
            if (throwable != null)
                if (throwable instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException) throwable);
                else throw new RuntimeException(throwable.getMessage(), throwable);
            return result;
        } catch (InterruptedException ex) {
            throw new RuntimeInterruptedException(ex);
        }
    }

    private void doClose() {
        closed = true;
        // Interrupts the worker if it is blocked in queue.put, then drops the queued pages but not
        // an end marker, so that the worker's marker finds room and still reaches a waiting
        // consumer. The fields are nulled, so doClose must run only once; the closed flag guards
        // close().
        iterableFuture.cancel(true);
        queue.removeIf(page -> page != endMarker);
        iterableFuture = null;
        executor.shutdown();
        executor = null;
    }

    @Override
    public void close() throws IOException {
        if (!closed)
            doClose();
    }

    /**
     * Both the task run on the worker and the handler that receives elements. page and count are
     * touched only by the worker thread.
     */
    private class IterableThread implements Callable<Integer>, EventHandler<T> {

        private List<T> page;
        private int count;

        {
            page = newPage();
            count = 0;
        }

        private List<T> newPage() {
            return new ArrayList<>(fetchSize);
        }

        @Override
        public void processEvent(T event) throws Exception {
            page.add(event);
            // A full page is handed off; put blocks while the queue holds maxQueueSize pages. With
            // fetchSize 1000, 2500 elements produce pages of 1000 and 1000 here, and the remaining
            // 500 are put after afterIterate.
            if (page.size() == fetchSize) {
                queue.put(page);
                page = newPage();
            }
            count++;
        }

        @Override
        public Integer call() throws Exception {
            try {
                pageProcessor.beforeIterate();
                pageProcessor.processEvent(this);
                pageProcessor.afterIterate();
                // The remainder page is queued only on success, and it may be empty.
                queue.put(page);
            } catch (Throwable ex) {
                // Recorded before the end marker is put in finally, so the consumer sees it when
                // that marker arrives.
                throwable = ex;
                pageProcessor.throwIterate(ex);
            } finally {
                pageProcessor.finallyIterate();
                page = null;
                // After close the queue is emptied again, so the marker finds room. Uninterruptible,
                // so it is still delivered to a waiting consumer after cancel(true) has interrupted
                // this thread.
                if (closed) queue.clear();
                Uninterruptibles.putUninterruptibly(queue, endMarker);
            }
            return count;
        }
    }

}
