/*
 * Tests iterator adapters. Push-style callbacks or plain iterators are turned into paged iterators
 * filled by a background worker thread, and the same file also covers flattening, merging,
 * reversing, cancelling, closing several resources, progress reporting and ordered callback
 * chains. The async cases check delivery, the end hooks, source failures reaching the consumer,
 * and whether closing early stops the worker or releases a consumer blocked in hasNext.
 */
package ru.torrario.util.core.collection;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

import ru.torrario.collections.CloseableIterable;
import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.RuntimeInterruptedException;
import ru.torrario.util.core.event.Callbacks;
import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

public class IteratorsTest {

    @Test
    public void asyncIteratorDeliversPagesAndErrors() throws IOException {
        List<String> hooks = new ArrayList<>();
        // The source pushes 1 to 5 into the handler, and the two hooks record the order in which
        // they run.
        EventIteratorCallback<EventHandler<Integer>> fiveNumbers = new EventIteratorCallback<EventHandler<Integer>>() {
            @Override
            public void processEvent(EventHandler<Integer> handler) throws Exception {
                for (int i = 1; i <= 5; i++) handler.processEvent(i);
            }

            @Override
            public void afterIterate() {
                hooks.add("after");
            }

            @Override
            public void finallyIterate() {
                hooks.add("finally");
            }
        };
        // A page size of 2 groups the five numbers as [1,2], [3,4], [5].
        try (CloseableIterator<List<Integer>> pages = IteratorUtil.toAsyncIterator(fiveNumbers, 2, 1)) {
            assertEquals(Lists.newArrayList(pages), Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)));
        }
        // After normal completion, afterIterate runs before finallyIterate, and each runs once.
        assertEquals(hooks, Arrays.asList("after", "finally"));

        // The source delivers one element and then fails.
        CloseableIterator<List<Integer>> failing = IteratorUtil.toAsyncIterator((EventHandler<Integer> handler) -> {
            handler.processEvent(1);
            throw new IllegalStateException("source broken");
        }, 10, 1);
        // The failure appears on the consumer's hasNext as the cause of a RuntimeException, rather
        // than staying in the worker thread.
        RuntimeException error = expectThrows(RuntimeException.class, failing::hasNext);
        assertEquals(error.getCause().getMessage(), "source broken");
        failing.close();
    }

    /**
     * The timeout keeps a worker that never stops from hanging the suite.
     */
    @Test(timeOut = 10000)
    public void closingAsyncIteratorEarlyEndsTheWorker() throws Exception {
        // This iterator never ends, so the worker can stop only because of close.
        Iterator<Integer> endless = new Iterator<Integer>() {
            private int next;

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public Integer next() {
                return next++;
            }
        };
        CloseableIterator<List<Integer>> pages = IteratorUtil.toAsyncIterator(endless, 1, 1);
        assertEquals(pages.next(), Arrays.asList(0));
        // Gives the worker time to fill its buffer and block before close is called.
        Thread.sleep(100);
        pages.close();
        // Polls for up to 50 × 20 ms (about 1 s) for the worker to exit.
        for (int i = 0; i < 50 && workerAlive(); i++) Thread.sleep(20);
        assertFalse(workerAlive(), "worker thread still running after close");

        // The source sleeps for 60 s, so hasNext blocks while waiting for a page.
        CloseableIterator<List<Integer>> waiting = IteratorUtil.toAsyncIterator((EventHandler<Integer> handler) -> Thread.sleep(60000), 1, 1);
        // Another thread closes the iterator after 200 ms, and the blocked hasNext must then fail
        // with RuntimeInterruptedException instead of waiting on.
        new Thread(() -> {
            Uninterruptibles.sleepUninterruptibly(200, TimeUnit.MILLISECONDS);
            try {
                waiting.close();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }).start();
        expectThrows(RuntimeInterruptedException.class, waiting::hasNext);
    }

    /**
     * Finds worker threads by their "AsyncIteratorExecutor" name prefix.
     */
    private static boolean workerAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncIteratorExecutor") && t.isAlive());
    }

    @Test
    public void iteratorDecorators() throws IOException {
        // Null and empty blocks are skipped when flattening.
        List<List<Integer>> blocks = Arrays.asList(Arrays.asList(1, 2), null, new ArrayList<>(), Arrays.asList(3));
        assertEquals(Lists.newArrayList(IteratorUtil.toByElementIterator(blocks.iterator())), Arrays.asList(1, 2, 3));

        List<List<Integer>> pages = Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3));
        // Consecutive pages are merged into pages of up to 2 elements, and a limit of 1 is
        // rejected.
        assertEquals(Lists.newArrayList(IteratorUtil.mergeIterator(pages.iterator(), 2)), Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)));
        expectThrows(IllegalArgumentException.class, () -> IteratorUtil.mergeIterator(pages.iterator(), 1));

        List<Integer> reversed = new ArrayList<>();
        IteratorUtil.reverse(Arrays.asList(1, 2, 3)).forEach(reversed::add);
        assertEquals(reversed, Arrays.asList(3, 2, 1));

        AtomicBoolean cancelled = new AtomicBoolean();
        // The flag is consulted on hasNext, so after cancellation it reports false even though
        // elements remain.
        CloseableIterator<Integer> cancellable = IteratorUtil.cancellable(Arrays.asList(1, 2, 3).iterator(), cancelled::get);
        assertEquals(cancellable.next(), Integer.valueOf(1));
        cancelled.set(true);
        assertFalse(cancellable.hasNext());

        // Each new iterator consults the flag, so clearing it yields the full list again.
        CloseableIterable<Integer> iterable = IteratorUtil.cancellable(Arrays.asList(1, 2), cancelled::get);
        assertFalse(iterable.iterator().hasNext());
        cancelled.set(false);
        assertEquals(Lists.newArrayList(iterable), Arrays.asList(1, 2));

        AtomicInteger closed = new AtomicInteger();
        Closeable resource = closed::incrementAndGet;
        // The string is not Closeable and is skipped, while the resource passed twice is closed
        // twice, giving 2.
        CloseableIterator<Integer> closable = IteratorUtil.closable(Arrays.asList(1).iterator(), resource, "not closeable", resource);
        closable.close();
        assertEquals(closed.get(), 2);

        // Progress reporting wraps the iteration and passes the elements through unchanged.
        try (CloseableIterator<String> reporting = IteratorUtil.reporting(Arrays.asList("ab", "cde").iterator(), String::length, 2, "chars", getClass())) {
            assertEquals(Lists.newArrayList(reporting), Arrays.asList("ab", "cde"));
        }
    }

    @Test
    public void callbackChainRunsEveryHandlerInOrder() throws Exception {
        List<String> calls = new ArrayList<>();
        // A lambda supplies only processEvent, so its other hooks keep their defaults.
        EventIteratorCallback<String> first = value -> calls.add("1:" + value);
        EventIteratorCallback<String> second = new EventIteratorCallback<String>() {
            @Override
            public void processEvent(String value) {
                calls.add("2:" + value);
            }

            @Override
            public void afterIterate() {
                calls.add("2:after");
            }
        };
        // The chain forwards each call to every callback in the given order; beforeIterate adds
        // nothing because neither callback records it.
        EventIteratorCallback<String> chain = Callbacks.createChain(first, second);
        chain.beforeIterate();
        chain.processEvent("x");
        chain.afterIterate();
        assertEquals(calls, Arrays.asList("1:x", "2:x", "2:after"));
        assertTrue(calls.size() == 3);
    }
}
