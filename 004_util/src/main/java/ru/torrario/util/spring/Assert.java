package ru.torrario.util.spring;

import java.util.Collection;
import java.util.Map;

import ru.torrario.util.core.ExceptionUtil;
import ru.torrario.util.core.collection.ArrayUtil;

/**
 * Each overload with an exception class runs the Spring check, and on failure calls
 * ExceptionUtil.throwException with the same message and class. The Spring exception is dropped
 * and is not passed on as a cause.
 */
public abstract class Assert extends org.springframework.util.Assert {

    /**
     * Spring throws IllegalArgumentException for a false expression; only that type is caught and
     * converted.
     */
    public static <T extends Throwable> void isTrue(boolean expression, String message, Class<T> exceptionClass) throws T {
        try {
            org.springframework.util.Assert.isTrue(expression, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionClass);
        }
    }

    /**
     * Utility method to assert that an expression is <code>false</code>.
     *
     * @see #isTrue(boolean, String)
     */
    public static void isFalse(boolean expression, String message) {
        // Negates and delegates, so a true expression fails with IllegalArgumentException carrying
        // the given message.
        isTrue(!expression, message);
    }

    public static <T extends Throwable> void isFalse(boolean expression, String message, Class<T> exceptionClass) throws T {
        isTrue(!expression, message, exceptionClass);
    }

    /**
     * Assert that an object is null .<pre class="code">Assert.isNull(value, "The value must be null");</pre>
     *
     * @param object        the object to check
     * @param exceptionRuntime - класс, исключение которого нужно выбрасывать
     */
    public static <T extends Throwable> void isNull(Object object, final String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.isNull(object, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Assert that an object is not null .<pre class="code">Assert.notNull(clazz, "The class must not be null");</pre>
     *
     * @param object        the object to check
     * @param messagePattern formatted string
     * @param arg0          - аргументы для формирования сообщения об ошибке
     */
    public static void notNull(Object object, String messagePattern, Object arg0) throws IllegalArgumentException {
        // The message is formatted only on failure, so formatting costs nothing when the check
        // passes. Example: pattern "Bean %s missing" with arg0 "cache" gives "Bean cache missing".
        if (object == null) {
            throw new IllegalArgumentException(formatString(messagePattern, arg0));
        }
    }

    /**
     * Assert that an object is not null .<pre class="code">Assert.notNull(clazz, "The class must not be null");</pre>
     *
     * @param object        the object to check
     * @param messagePattern formatted string
     * @param arg0          - аргументы для формирования сообщения об ошибке
     */
    public static void notNull(Object object, String messagePattern, Object arg0, Object arg1) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(formatString(messagePattern, arg0, arg1));
        }
    }

    /**
     * Assert that an object is not null .<pre class="code">Assert.notNull(clazz, "The class must not be null");</pre>
     *
     * @param object        the object to check
     * @param messagePattern formatted string
     * @param arg0          - аргументы для формирования сообщения об ошибке
     */
    public static void notNull(Object object, String messagePattern, Object arg0, Object arg1, Object arg2) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(formatString(messagePattern, arg0, arg1, arg2));
        }
    }

    /**
     * Assert that an object is not null .<pre class="code">Assert.notNull(clazz, "The class must not be null");</pre>
     *
     * @param object        the object to check
     * @param messagePattern formatted string
     * @param arg0          - аргументы для формирования сообщения об ошибке
     */
    public static void notNull(Object object, String messagePattern, Object arg0, Object arg1, Object arg2, Object... arg3) throws IllegalArgumentException {
        // The three fixed arguments are combined with arg3 by ArrayUtil.join before formatting.
        if (object == null) {
            throw new IllegalArgumentException(formatString(messagePattern, ArrayUtil.join(new Object[]{arg0, arg1, arg2}, arg3)));
        }
    }

    /**
     * Uses String.format syntax; a pattern without specifiers ignores the arguments.
     */
    private static String formatString(String messagePattern, Object... args) {
        return String.format(messagePattern, args);
    }

    /**
     * Assert that an object is not null .<pre class="code">Assert.notNull(clazz, "The class must not be null");</pre>
     *  @param object        the object to check
     * @param messagePattern formated string
     * @param args          - аргументы для формирования сообщения об ошибке
     */
    public static void notNull(Object object, String messagePattern, Object[] args) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(String.format(messagePattern, args));
        }
    }

    public static <T extends Throwable> void notNull(Object object, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.notNull(object, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Spring fails for null and for an empty string.
     */
    public static <T extends Throwable> void hasLength(String text, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.hasLength(text, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Stricter than hasLength: a whitespace-only string such as "  " also fails.
     */
    public static <T extends Throwable> void hasText(String text, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.hasText(text, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Spring passes if either string is null or empty, and fails only on a real containment.
     */
    public static <T extends Throwable> void doesNotContain(String textToSearch, String substring, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.doesNotContain(textToSearch, substring, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    public static <T extends Throwable> void notEmpty(Object[] array, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.notEmpty(array, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Spring accepts a null array and fails only when an element is null.
     */
    public static <T extends Throwable> void noNullElements(Object[] array, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.noNullElements(array, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    @SuppressWarnings("rawtypes")
    public static <T extends Throwable> void notEmpty(Collection collection, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.notEmpty(collection, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    @SuppressWarnings("rawtypes")
    public static <T extends Throwable> void notEmpty(Map map, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.notEmpty(map, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Spring's own check that type is not null also throws IllegalArgumentException. That is
     * caught too, so a null type yields the caller's exception and message. A null obj fails the
     * check.
     */
    public static <T extends Throwable> void isInstanceOf(@SuppressWarnings("rawtypes") Class type, Object obj, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.isInstanceOf(type, obj, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * As with isInstanceOf, a null superType also ends in the caller's exception.
     */
    public static <T extends Throwable> void isAssignable(@SuppressWarnings("rawtypes") Class superType, Class subType, String message, Class<T> exceptionRuntime) throws T {
        try {
            org.springframework.util.Assert.isAssignable(superType, subType, message);
        } catch (IllegalArgumentException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }

    /**
     * Assert a boolean expression, throwing an exception of the given class if the test result is <code>false</code>.
     * <pre class="code">Assert.state(id == null, "The id property must not already be initialized");</pre>
     *
     * @param expression a boolean expression
     * @param message    the exception message to use if the assertion fails
     * @throws T if expression is <code>false</code>
     */
    public static <T extends Throwable> void state(boolean expression, String message, Class<T> exceptionRuntime) throws T {
        // Spring's state throws IllegalStateException, not IllegalArgumentException, so that is
        // the type caught here.
        try {
            org.springframework.util.Assert.state(expression, message);
        } catch (IllegalStateException ex) {
            ExceptionUtil.throwException(message, exceptionRuntime);
        }
    }
}
