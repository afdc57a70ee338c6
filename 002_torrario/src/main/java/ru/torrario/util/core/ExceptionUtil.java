/*
 * Helpers for inspecting, rendering, logging and throwing exceptions. The logging methods send a
 * single Throwable or a collection through throwableToString with stack traces, then write the
 * text to a logger, the root logger by default. throwException builds an exception of a given
 * class by reflection and throws it, falling back to IllegalArgumentException.
 */
package ru.torrario.util.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static Throwable retrieveRootCause(Throwable th) {
        // Follows the cause chain to its deepest Throwable. Null input returns null, and an
        // exception without a cause returns itself.
        while (th != null && th.getCause() != null) {
            th = th.getCause();
        }
        return th;
    }

    public static Throwable unwrapException(Throwable th) {
        // В случае вызова метода через рефлексию исключение оборачивается в InvocationTargetException
        if (th instanceof InvocationTargetException) {
            // The recursion peels every nested InvocationTargetException layer.
            return unwrapException(((InvocationTargetException) th).getTargetException());
        } else {
            return th;
        }
    }

    public static String throwableToString(Throwable error, boolean withStackTrace) {
        return error != null ? throwableToString(Arrays.asList(error), withStackTrace) : null;
    }

    public static String throwableToString(Collection<Throwable> errors, boolean withStackTrace) {
        // Null or empty input gives null rather than an empty string.
        if (errors != null && !errors.isEmpty()) {
            Writer writer = new StringWriter();
            PrintWriter out = new PrintWriter(writer);
            try {
                for (Throwable error : errors) {
                    // Each error is written as its full stack trace or only its message, followed
                    // by a blank line as separator.
                    if (withStackTrace) {
                        error.printStackTrace(out);
                    } else {
                        out.println(error.getMessage());
                    }
                    out.println();
                }
            } finally {
                // Closing the PrintWriter flushes its output into the StringWriter, whose text
                // stays readable after close.
                out.close();
            }
            return writer.toString();
        } else {
            return null;
        }
    }

    public static void logStackTraces(Collection<Throwable> errors) {
        logStackTraces(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), errors);
    }

    public static void logStackTraces(Logger logger, Throwable errors) {
        logStackTraces(logger, errors != null ? Arrays.asList(errors) : null);
    }

    public static void logStackTraces(Logger logger, Collection<Throwable> errors) {
        // Nothing is logged for null or empty input; otherwise all errors go out as one
        // error-level message.
        if (errors != null && !errors.isEmpty()) {
            logger.error(throwableToString(errors, true));
        }
    }

    /**
     * Logs the detail at error level on the root logger, then throws IllegalArgumentException
     * carrying the caller's original message.
     */
    private static void throwUnhandledException(String message, String errorMessageBody) {
        LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).error(errorMessageBody);
        throw new IllegalArgumentException(message);
    }

    /**
     * Looks up a public constructor taking one String and throws the new instance. If reflection
     * fails, for instance because no such constructor exists or it throws, throwUnhandledException
     * raises IllegalArgumentException instead, so this method never returns normally.
     */
    public static <T extends Throwable> void throwException(String message, Class<T> clazz) throws T {
        try {
            Constructor<?> constructor = clazz.getConstructor(String.class);
            @SuppressWarnings("unchecked")
            T exception = (T) constructor.newInstance(message);
            throw exception;
        } catch (InstantiationException e) {
            throwUnhandledException(message, String.format("Error instantiating class '%s': %s", clazz.getName(), e.getMessage()));
        } catch (IllegalAccessException e) {
            throwUnhandledException(message, String.format("Error instantiating class '%s': %s", clazz.getName(), e.getMessage()));
        } catch (InvocationTargetException e) {
            throwUnhandledException(message, String.format("Error instantiating class '%s': %s", clazz.getName(), e.getMessage()));
        } catch (NoSuchMethodException e) {
            throwUnhandledException(message, String.format("Constructor with arg '%s' not found in class '%s'", String.class.getName(), clazz.getName()));
        }
    }
}
