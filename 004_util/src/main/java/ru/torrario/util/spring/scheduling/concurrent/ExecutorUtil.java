package ru.torrario.util.spring.scheduling.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import ru.torrario.util.core.collection.CollectionUtil;

public abstract class ExecutorUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutorUtil.class);

    /**
     * Computed once at class load with no cap, as twice the available processors. For example, 4
     * processors give 8.
     */
    public static final int DEFAULT_POOL_SIZE = determineOptimalPoolSize(-1);
    public static final int OPTIMAL_POOL_SIZE = 8;

    private static final int TERMINATION_WAIT_TIMEOUT = 30;
    private static final TimeUnit TERMINATION_WAIT_TIMEOUT_UNIT = TimeUnit.MINUTES;

    /**
     * Keep in mind the number of cores often relates specifically to the number of hardware threads available.
     * The number of threads might be different than (most likely higher than) the HT count (of course it depends on the load and other factors).
     * For example on Core i7 you could have 4 cores/8 HT and have optimally e.g. 5 or 6 threads in a pool.
     * This value is a good starting point for the number of threads in a pool, but the optimal value can be found only by measurements.
     * <p/>
     * More threads in a pool don't mean by any means more productivity - in particular if your computational load is entirely CPU-bound (though not only there).
     * Just because you are using more threads it still doesn't mean more of your work is done in parallel.
     * The more time threads spend on waiting (on I/O, locks or other conditions), the greater the optimal number of threads might be,
     * but still it isn't equal or directly proportional to the ratio between wait/work time.
     * <p/>
     * Also bear in mind that IO-bound operations (especially blocking IO operations) are best to process using at least 1 dedicated pool per IO type.
     * As to what exactly how singular types of pools should relate to each other in terms of number of threads, I can not recommend anything, there's no "silver bullet" algorithm or answer.
     * The only way is to measure your real load on it's target hardware and analyze the results over and over.
     *
     * @param poolSize Custom value
     * @return Recommended pool size
     */
    public static Integer determineOptimalPoolSize(int poolSize) {
        return determineOptimalPoolSize(poolSize, Integer.MAX_VALUE);
    }

    /**
     * Keep in mind the number of cores often relates specifically to the number of hardware threads available.
     * The number of threads might be different than (most likely higher than) the HT count (of course it depends on the load and other factors).
     * For example on Core i7 you could have 4 cores/8 HT and have optimally e.g. 5 or 6 threads in a pool.
     * This value is a good starting point for the number of threads in a pool, but the optimal value can be found only by measurements.
     * <p/>
     * More threads in a pool don't mean by any means more productivity - in particular if your computational load is entirely CPU-bound (though not only there).
     * Just because you are using more threads it still doesn't mean more of your work is done in parallel.
     * The more time threads spend on waiting (on I/O, locks or other conditions), the greater the optimal number of threads might be,
     * but still it isn't equal or directly proportional to the ratio between wait/work time.
     * <p/>
     * Also bear in mind that IO-bound operations (especially blocking IO operations) are best to process using at least 1 dedicated pool per IO type.
     * As to what exactly how singular types of pools should relate to each other in terms of number of threads, I can not recommend anything, there's no "silver bullet" algorithm or answer.
     * The only way is to measure your real load on it's target hardware and analyze the results over and over.
     *
     * @param poolSize Custom value
     * @param maxAutoPoolSize Maximum of auto value
     * @return Recommended pool size
     */
    public static Integer determineOptimalPoolSize(int poolSize, int maxAutoPoolSize) {
        // Any positive value is returned unchanged, even above maxAutoPoolSize. Zero or negative
        // selects the automatic size.
        if (poolSize > 0) return poolSize;

        // For example, 6 processors with maxAutoPoolSize 8 give 12, capped to 8.
        int optimalPoolSize = Runtime.getRuntime().availableProcessors() * 2;
        return optimalPoolSize > maxAutoPoolSize ? maxAutoPoolSize : optimalPoolSize;
    }

    /**
     * isInterrupted does not clear the flag, so the interrupt status stays set for callers further
     * up.
     */
    public static boolean isThreadInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            return true;
        }
        return false;
    }

    /**
     * Waits on every future in order and keeps going after failures. ExecutionException is
     * unwrapped to its cause. Interruption and cancellation are recorded as they are, and an
     * interruption restores the thread's interrupt flag. An empty iterable yields an empty collection.
     */
    public static Collection<Throwable> awaitFutures(Iterable<Future<?>> futures) {
        Collection<Throwable> errors = new ArrayList<>();
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | CancellationException ex) {
                if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                errors.add(ex);
            } catch (ExecutionException ex) {
                errors.add(ex.getCause());
            }
        }
        return errors;
    }

    public static void awaitFuturesAndThrow(Iterable<Future<?>> futures, Function<Collection<Throwable>, RuntimeException> exceptionWrapperConstructor) {
        Collection<Throwable> errors = awaitFutures(futures);
        // The wrapper is built only when at least one future failed.
        if (!errors.isEmpty()) throw exceptionWrapperConstructor.apply(errors);
    }

    /**
     * Waits at most 30 minutes. A timeout is only logged, and an interruption restores the
     * thread's interrupt flag instead of propagating.
     */
    private static void doAwaitTermination(ExecutorService executorService, String name) {
        try {
            if (!executorService.awaitTermination(TERMINATION_WAIT_TIMEOUT, TERMINATION_WAIT_TIMEOUT_UNIT)) {
                LOG.error("Pool '{}' didn't terminate within expected time interval", name);
            }
        } catch (InterruptedException ex) {
            LOG.warn("Interruption while pool '{}' termination waiting: {}", name, ex.getMessage(), ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Core and maximum size are equal, so the pool stays at a fixed thread count. size must be at
     * least 1, or ThreadPoolExecutor throws IllegalArgumentException.
     */
    public static ExecutorService createPool(final String poolName, final int size, BlockingQueue<Runnable> queue) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, queue, createThreadFactory(poolName)) {
            @Override
            public void shutdown() {
                // shutdown() blocks the caller until all queued tasks finish or the wait times
                // out.
                super.shutdown();
                doAwaitTermination(this, poolName);
            }
        };
    }

    public static ExecutorService createFixedPool(final String poolName, final int size) {
        // If this queue is bounded, the default abort policy rejects tasks once all threads are
        // busy and the queue is full.
        return createPool(poolName, size, CollectionUtil.<Runnable>createFixedBlockingQueue(size));
    }

    public static ExecutorService createExecutorWithSizeMonitoring(final String poolName, int poolSize, long queueSizeTimerInterval) throws Exception {
        // The capacity of Integer.MAX_VALUE makes the queue effectively unbounded, so submissions
        // are not rejected for lack of space before shutdown.
        final BlockingQueue<Runnable> unboundedQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
        // A non-daemon timer thread keeps the JVM alive. Only the overridden shutdown() and
        // shutdownNow() below cancel it.
        final Timer monitoringQueueSizeTimer = new Timer(poolName + MonitoringQueueSizeTask.class.getSimpleName(), false);
        // First check runs after one interval, then every interval. Timer requires the interval to
        // be positive.
        monitoringQueueSizeTimer.schedule(new MonitoringQueueSizeTask(unboundedQueue, poolName + "Queue"), queueSizeTimerInterval, queueSizeTimerInterval);
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, unboundedQueue, createThreadFactory(poolName)) {
            @Override
            public void shutdown() {
                // The timer is stopped first so that no queue sizes are logged while the pool
                // drains.
                monitoringQueueSizeTimer.cancel();
                monitoringQueueSizeTimer.purge();
                super.shutdown();
                doAwaitTermination(this, poolName);
            }

            @Override
            public List<Runnable> shutdownNow() {
                monitoringQueueSizeTimer.cancel();
                return super.shutdownNow();
            }
        };
    }

    public static ThreadFactory createThreadFactory(String threadNamePrefix) {
        return createThreadFactory(threadNamePrefix, Thread.NORM_PRIORITY, false);
    }

    /**
     * Threads are named prefix + "Executor-" + counter from 0, e.g. "importExecutor-0". Guava
     * rejects priorities outside Thread.MIN_PRIORITY..MAX_PRIORITY.
     */
    public static ThreadFactory createThreadFactory(String threadNamePrefix, int priority, boolean daemon) {
        return new ThreadFactoryBuilder()
                .setNameFormat(threadNamePrefix + "Executor-%d")
                .setDaemon(daemon)
                .setPriority(priority)
                .build();
    }

    /**
     * In some cases, task-parallelism can be fairly doctored and limited throttling the number of concurrent tasks in the <b>execution phase</b> of a concurrent procedure.
     * Using bounded tasks-queues like the {@link BoundedExecutorWrapper} assist in the development of trivially solutions when these kinds of scenarios can occur.
     *
     * @param unboundedExecutor Unbounded executor service
     * @param taskQueueLimit    Limit of inner concurrent queue
     */
    public static BoundedExecutorWrapper boundExecutor(ExecutorService unboundedExecutor, int taskQueueLimit) {
        return new BoundedExecutorWrapper(unboundedExecutor, taskQueueLimit);
    }

    /**
     * Static helpers only; the class is abstract so it cannot be instantiated directly.
     */
    protected ExecutorUtil() {
    }

    private static class MonitoringQueueSizeTask extends TimerTask {

        private final Queue<?> queue;
        private final String queueName;

        private MonitoringQueueSizeTask(Queue<?> queue, String queueName) {
            this.queue = queue;
            this.queueName = queueName;
        }

        @Override
        public void run() {
            int currentSize = queue.size();
            // An empty queue, or one with a single waiting task, is not logged.
            if (currentSize > 1) {
                LOG.info("'{}' queue size is {}", queueName, currentSize);
            }
        }
    }

    /**
     * Thread names use the same prefix + "Executor-" pattern, numbered by Spring's counter.
     */
    @Deprecated
    public static class NamedTaskThreadFactory extends CustomizableThreadFactory {

        private static final long serialVersionUID = -2888627897930600778L;
        private static final String SUFFIX = "Executor-";

        public NamedTaskThreadFactory(String threadNamePrefix) {
            this(threadNamePrefix, false);
        }

        public NamedTaskThreadFactory(String threadNamePrefix, boolean daemon) {
            super(threadNamePrefix + SUFFIX);
            setDaemon(daemon);
        }
    }
}
