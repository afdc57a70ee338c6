package ru.torrario.util.spring.scheduling.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import ru.torrario.util.core.RuntimeInterruptedException;
import ru.torrario.util.spring.Assert;

/**
 * Limits the number of tasks submitted to the wrapped executor at the same time.
 */
public class BoundedExecutorWrapper {

    private final ExecutorService exec;
    private final Semaphore semaphore;
    private final int bound;

    /**
     * Wraps the executor so that no more than <code>bound</code> tasks are submitted to it at a time.
     *
     * @param executor A fixed Executor to be used to complete the submitted tasks
     * @param bound The maximum number of tasks that may be submitted at a given point in time
     */
    public BoundedExecutorWrapper(@NonNull ExecutorService executor, int bound) {
        Assert.isTrue(bound > 0, "Unsupported bound value: " + bound);
        this.exec = executor;
        // Fair semaphore, so blocked callers of submit receive permits in arrival order.
        this.semaphore = new Semaphore(bound, true);
        this.bound = bound;
    }

    /**
     * Blocks until a permit is free. Interruption while waiting is rethrown unchecked and no task
     * is submitted.
     */
    public Future<?> submit(Runnable job) throws RuntimeInterruptedException {
        try {
            semaphore.acquire();
            return submitWithRelease(job);
        } catch (InterruptedException exception) {
            throw new RuntimeInterruptedException(exception);
        }
    }

    public Future<?> trySubmit(Runnable job) {
        // Returns null instead of waiting when all permits are taken, so callers must check the
        // result.
        return semaphore.tryAcquire() ? submitWithRelease(job) : null;
    }

    public void shutdown() {
        exec.shutdown();
    }

    public boolean isTerminated() {
        return exec.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return exec.awaitTermination(timeout, unit);
    }

    public int getQueueSize() {
        // Permits in use equal tasks accepted but not yet finished, running ones included. For
        // example, bound 4 with 1 permit free gives 3.
        return bound - semaphore.availablePermits();
    }

    protected Future<?> submitWithRelease(final Runnable command) {
        try {
            return exec.submit(() -> {
                try {
                    command.run();
                } finally {
                    // Released in finally so a task that throws still frees its slot.
                    semaphore.release();
                }
            });
        } catch (RejectedExecutionException ex) {
            // Without this release a rejected task would keep its permit forever and the effective
            // bound would shrink by one.
            semaphore.release();
            throw new IllegalStateException("Can not submit task to ExecutorService: check if configured ExecutorService is unbounded", ex);
        }
    }
}
