/*
 * Sets the merge thread limit and allows one more pending merge than threads, so 3 threads permit
 * 4 merges.
 */
package ru.torrario.util.lucene.index;

import org.apache.lucene.index.ConcurrentMergeScheduler;

public class ConcurrentMergeSchedulerWrapper extends ConcurrentMergeScheduler {

    public void setMaxThreadCount(int maxThreadCount) {
        setMaxMergesAndThreads(maxThreadCount + 1, maxThreadCount);
    }
}
