package ru.torrario.util.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилиты для работы среды времени исполнения
 */
public abstract class RuntimeUtil {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeUtil.class);

    private RuntimeUtil() {
    }

    /**
     * Выводит в лог информацию о потреблении памяти
     *
     * @see #logMemoryUsage(boolean)
     */
    public static void logMemoryUsage() {
        logMemoryUsage(false);
    }

    /**
     * Выводит в лог информацию о потреблении памяти
     * При желании можно явно вызвать сборщик "мусора" перед сбором указанной информации
     */
    public static void logMemoryUsage(boolean doGC) {
        if(doGC) {
            // System.gc() is only a request to the JVM, so the figures after it may still include
            // garbage.
            System.gc();
        }
        Runtime r = Runtime.getRuntime();

        long maxMemory = r.maxMemory();
        long freeMemory = r.freeMemory();
        long allocatedMemory = r.totalMemory();

        long usedMemory = allocatedMemory - freeMemory;
        // Includes heap the JVM has not yet allocated. With max 4 GB, total 1 GB and free 256 MB,
        // used is 768 MB and free is reported as 3.25 GB.
        long totalFreeMemory = maxMemory - usedMemory;

        LOG.info(String.format("Memory usage (%s GC): used %s, free %s, max %s ", doGC ? "after" : "no", ByteSizeUtil.format(usedMemory),
                ByteSizeUtil.format(totalFreeMemory), ByteSizeUtil.format(maxMemory)));
    }
}
