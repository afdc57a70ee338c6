/*
 * Caches one file's converted value and reconverts it when the file's modification time passes the
 * one recorded at the last conversion. getValue checks the file under the read lock, switches to
 * the write lock to convert when stale, then drops back to the read lock to return the value. A
 * missing, unreadable or non-regular file throws IllegalArgumentException on every call.
 */
package ru.torrario.util.io;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.torrario.util.core.Converter;

/**
 * Предаставляет доступ к сконвертированному объекту заданного файла. 
 * Осуществляет обновления представленных данных при изменении файла
 */
public class RefreshableFileAccessor<T> {

    private final String pathToFile;
    /** Дата изменения файла, зафиксированная при последнем обновлении объекта */
    private Long lastRefreshed;
    private final Converter<File, T> converter;

    private final Lock readLock;
    private final Lock writeLock;
    private T value;

    public RefreshableFileAccessor(String pathToFile, Converter<File, T> converter) {
        this.pathToFile = pathToFile;
        // Any readable file's lastModified is at least 0, so the first call always converts.
        this.lastRefreshed = -1l;
        this.converter = converter;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    protected void checkRefreshableFile(File targetFile) {
        if (!targetFile.exists() || !targetFile.canRead() || !targetFile.isFile()) {
            throw new IllegalArgumentException(String.format("Can't access to file by path '%s'", targetFile.getAbsolutePath()));
        }
    }

    private boolean isNeedRefreshValue(File targetFile) {
        checkRefreshableFile(targetFile);
        return lastRefreshed < targetFile.lastModified();
    }

    public T getValue() {
        readLock.lock();
        try {
                File file = new File(pathToFile);
                if (isNeedRefreshValue(file)) {
                    // ReentrantReadWriteLock cannot upgrade a held read lock, so taking the write
                    // lock while still reading would block forever.
                    readLock.unlock();
                    writeLock.lock();
                    try {
                        this.value = converter.convert(file);
                        lastRefreshed = file.lastModified();
                    } finally {
                        // Retaking the read lock before releasing the write lock leaves no
                        // unlocked gap, and the outer finally expects the read lock held.
                        readLock.lock();
                        writeLock.unlock();
                    }
                }
            return value;
        } finally {
            readLock.unlock();
        }
    }
}
