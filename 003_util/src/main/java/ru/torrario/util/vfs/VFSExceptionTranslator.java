/*
 * Maps a failure's root cause to the throwable callers decide on, such as a retryable
 * SocketException.
 */
package ru.torrario.util.vfs;

public interface VFSExceptionTranslator {
    Throwable translate(Throwable th);
}
