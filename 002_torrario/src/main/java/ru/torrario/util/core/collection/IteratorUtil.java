package ru.torrario.util.core.collection;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;
import lombok.SneakyThrows;

import ru.torrario.collections.CloseableIterable;
import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.Cancellation;
import ru.torrario.util.core.LoggingCounter;
import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

/**
 * Методы для преобразований итераторов
 */
public abstract class IteratorUtil {

    private IteratorUtil() {
    }

    /**
     * Создает итератор по страницам
     * @param pageProcessor функция чтения элементов, обычно передается сервис
     * @param pageSize размер страницы или мах количество элементов на вызов функции чтения
     * @param cacheSize количество хранимых в кеше блоков страниц
     * @return итератор страниц
     */
    public static <E> CloseableIterator<List<E>> toAsyncIterator(EventIteratorCallback<EventHandler<E>> pageProcessor, int pageSize, int cacheSize) {
        // pageSize and cacheSize must be positive (checked by AsyncIterator). The worker starts
        // reading at once.
        return new AsyncIterator<>(pageProcessor, pageSize, cacheSize);
    }

    /**
     * Создает из обыкновенного итератора по элементам итератор по страницам данных с использованием времменной очереди с
     * размером не больше pageSize * cacheSize
     * @param elementIterator итератор по элементам
     * @param pageSize размер страницы
     * @param cacheSize количество хранимых в очереди страниц
     */
    public static <E> CloseableIterator<List<E>> toAsyncIterator(Iterator<E> elementIterator, int pageSize, int cacheSize) {
        // elementIterator is consumed on the worker thread, not the caller's. At most cacheSize
        // full pages wait in the queue, plus one page being filled.
        return toAsyncIterator(new CallbackIteratorAdapter<>(elementIterator), pageSize, cacheSize);
    }

    /**
     * Создает итератор по элементам, предварительно загружая элементы также данными порциями
     * @param pageIterator итератор по блокам
     * @return итератор по элементам
     */
    public static <E, EC extends Collection<E>> Iterator<E> toByElementIterator(@NonNull Iterator<EC> pageIterator) {
        // Null and empty pages are skipped.
        return new ByElementIteratorDecorator<>(pageIterator);
    }

    /**
     * Создает итератор по страницам, объединяющий несколько страниц источника в одну
     * @param sourceIterator итератор источник
     * @param mergePageCount количество страниц в результирующем блоке
     * @return итератор, возвращающий объединенные страницы
     */
    public static <E> Iterator<List<E>> mergeIterator(@NonNull Iterator<List<E>> sourceIterator, int mergePageCount) {
        // 1 is rejected, as merging single pages would return them unchanged.
        Preconditions.checkArgument(mergePageCount > 1, "mergePageCount must be greater than 1");
        return new MergeIteratorDecorator<>(sourceIterator, mergePageCount);
    }

    /**
     * Возвращает итератор, который прерывает итерацию, когда регистрируется {@link Cancellation отмена}
     * @param delegate делегат
     * @param cancellation событие отмены
     * @return закрываемый итератор
     */
    public static <E> CloseableIterator<E> cancellable(Iterator<E> delegate, Cancellation cancellation) {
        return new CancellableIterator<>(delegate, cancellation);
    }

    /**
     * Возвращает закрываемый итератор, который прерывает итерацию, когда регистрируется {@link Cancellation отмена}
     * @param delegate делегат
     * @param cancellation событие отмены
     * @return закрываемый итератор
     */
    public static <E> CloseableIterable<E> cancellable(Iterable<E> delegate, Cancellation cancellation) {
        return new CancellableIterable<>(delegate, cancellation);
    }

    /**
     * Добавляет к итератору один или несколько {@link Closeable} ресурсов
     * @param iterator оригинальный итератор
     * @param additionalResources дополнительные ресурсы
     * @return итератор с закрываемыми ресурсами
     */
    public static <E> CloseableIterator<E> closable(Iterator<E> iterator, Object... additionalResources) {
        return new ClosableIteratorWrapper<>(iterator, additionalResources);
    }

    /**
     * Возвращает итератор с конца в начало
     * @param source исходный лист
     * @return обратный итератор, поддерживающий стандартный метод {@link Iterator#remove()}
     */
    public static <E> Iterable<E> reverse(final List<E> source) {
        // Each iteration starts from the list's size at the time iterator() is called.
        return () -> new ReverseIteratorAdapter<>(source);
    }

    /**
     * Декоратор для логгирования итераций
     * @param iterator обернутый итератор
     * @param sizeGetter функция, определяющая размер текущего элемента
     * @param loggerName имя логгера
     * @param <E> тип интератора
     * @return закрываемый итератор, выполняющий логгирование
     */
    public static <E> CloseableIterator<E> reporting(Iterator<E> iterator, Function<E, Integer> sizeGetter, Class<?> loggerName) {
        // Reports every 100000 units, labelled "elements".
        return reporting(iterator, sizeGetter, 100000, "elements", loggerName);
    }

    /**
     * Декоратор для логгирования итераций
     * @param iterator обернутый итератор
     * @param sizeGetter функция, определяющая размер текущего элемента
     * @param reportEach каждое reportEach-е значение
     * @param elementName имя единицы результирующего размера
     * @param loggerName имя логгера
     * @param <E> тип интератора
     * @return закрываемый итератор, выполняющий логгирование
     */
    public static <E> CloseableIterator<E> reporting(Iterator<E> iterator, Function<E, Integer> sizeGetter, int reportEach, String elementName, Class<?> loggerName) {
        return new ReportingIteratorWrapper<>(iterator, sizeGetter, reportEach, elementName, loggerName);
    }

    private static class ReportingIteratorWrapper<T> implements CloseableIterator<T> {
        private final Iterator<T> delegate;
        private final Function<T, Integer> sizeGetter;
        private final LoggingCounter counter;

        ReportingIteratorWrapper(Iterator<T> delegate, Function<T, Integer> sizeGetter, int reportEach, String elementName, Class<?> loggerName) {
            this.delegate = delegate;
            this.sizeGetter = sizeGetter;
            counter = new LoggingCounter(loggerName, reportEach, "Iterated", elementName, false);
        }

        @Override
        public T next() {
            T result = delegate.next();
            // sizeGetter is never called for a null element, which counts as 0.
            counter.add((result != null) ? sizeGetter.apply(result) : 0);
            return result;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public void remove() {
            delegate.remove();
        }

        @Override
        public void close() throws IOException {
            // Only a Closeable delegate is closed; otherwise close does nothing.
            if (delegate instanceof Closeable) ((Closeable) delegate).close();
        }
    }

    private static class CallbackIteratorAdapter<T> implements EventIteratorCallback<EventHandler<T>> {

        private final Iterator<T> source;

        @Override
        public void processEvent(final EventHandler<T> event) throws Exception {
            // @SneakyThrows lets checked exceptions from event.processEvent, such as an
            // interrupted queue.put, pass through Consumer, which cannot declare them.
            source.forEachRemaining(new Consumer<T>() {
                @Override
                @SneakyThrows
                public void accept(T value) {
                    event.processEvent(value);
                }
            });
        }

        public CallbackIteratorAdapter(Iterator<T> source) {
            this.source = source;
        }

    }

    private static class ReverseIteratorAdapter<T> implements Iterator<T> {

        private final ListIterator<T> source;

        private ReverseIteratorAdapter(List<T> list) {
            // Positioned after the last element. remove() deletes the element last returned by
            // previous().
            source = list.listIterator(list.size());
        }

        @Override
        public boolean hasNext() {
            return source.hasPrevious();
        }

        @Override
        public T next() {
            return source.previous();
        }

        @Override
        public void remove() {
            source.remove();
        }
    }

    public static class ByElementIteratorDecorator<E, EC extends Collection<E>> extends UnmodifiableIteratorDecorator<EC, E> {

        private Iterator<E> currentBlock;

        public ByElementIteratorDecorator(Iterator<EC> delegate) {
            // Null and empty blocks are filtered out, so one advance in checkCurrentBlock always
            // yields a block with at least one element.
            super(Iterators.filter(delegate, element -> element != null && !element.isEmpty()));
        }

        @Override
        public boolean hasNext() {
            checkCurrentBlock();
            return currentBlock.hasNext();
        }

        @Override
        public E next() {
            // hasNext() must be called first, since it loads the block. After a block runs out,
            // next() without hasNext() throws NoSuchElementException from that block.
            if (currentBlock == null) throw new IllegalStateException("calling next() before calling any hasNext()");
            return currentBlock.next();
        }

        private void checkCurrentBlock() {
            if (currentBlock == null || !currentBlock.hasNext()) {
                // hasNext() advances the delegate only when the current block is exhausted, so
                // repeated hasNext() calls do not skip elements.
                if (delegate.hasNext()) currentBlock = delegate.next().iterator();
                else currentBlock = Collections.emptyIterator();
            }
        }
    }

    public static class MergeIteratorDecorator<E> extends UnmodifiableIteratorDecorator<List<E>, List<E>> {

        private final int mergePageCount;

        public MergeIteratorDecorator(Iterator<List<E>> sourceIterator, int mergePageCount) {
            super(sourceIterator);
            this.mergePageCount = mergePageCount;
        }

        @Override
        public List<E> next() {
            List<E> next = delegate.next();

            // Capacity is estimated from the first page's size. With mergePageCount 3 and pages of
            // 100, 100 and 50, one list of 250 results; the last group may hold fewer pages.
            List<E> mergeResult = new ArrayList<>(mergePageCount * next.size());
            mergeResult.addAll(next);

            for (int i = 1; i < mergePageCount && delegate.hasNext(); i++)
                mergeResult.addAll(delegate.next());

            return mergeResult;
        }

    }

    /**
     * remove is final and always throws, so subclasses cannot enable it.
     */
    public static abstract class UnmodifiableIteratorDecorator<S, T> implements Iterator<T> {

        protected final Iterator<S> delegate;

        protected UnmodifiableIteratorDecorator(Iterator<S> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException("Remove operation is not supported.");
        }
    }

}
