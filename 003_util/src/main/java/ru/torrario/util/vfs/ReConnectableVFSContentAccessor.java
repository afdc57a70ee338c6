/*
 * Wraps a VFSContentAccessor in a JDK dynamic proxy that retries a call while its translated root
 * cause is a SocketException, pausing between attempts. During each call a daemon timer probes the
 * link at a fixed interval and disconnects the delegate when a probe fails. Retries repeat the
 * same method on the same delegate, so recovery depends on the delegate reconnecting itself, as
 * SFTPSessionManager does in retrieveChannel.
 */
package ru.torrario.util.vfs;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReConnectableVFSContentAccessor implements InvocationHandler {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private final VFSContentAccessor delegate;
    private final int reconnectCount;
    private final int reconnectInterval;
    private final int validateLinkInterval;

    private final Timer validateCommunicationLinkTimer;

    @SuppressWarnings("unchecked")
    public static <T extends VFSContentAccessor> T newInstance(T targetObject, int reconnectCount, int reconnectInterval, int validateLinkInterval) {
        return (T) Proxy.newProxyInstance(
                targetObject.getClass().getClassLoader(),
                targetObject.getClass().getInterfaces(),
                new ReConnectableVFSContentAccessor(targetObject, reconnectCount, reconnectInterval, validateLinkInterval)
        );
    }

    /**
     * Follows getCause to the deepest throwable in the chain; a throwable without a cause is
     * returned itself.
     */
    private static Throwable retrieveRootCause(Throwable th) {
        Throwable cause = th;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause;
    }

    public ReConnectableVFSContentAccessor(VFSContentAccessor delegate, int reconnectCount, int reconnectInterval, int validateLinkInterval) {
        this.delegate = delegate;
        this.reconnectCount = reconnectCount;
        this.reconnectInterval = reconnectInterval;
        this.validateLinkInterval = validateLinkInterval;
        this.validateCommunicationLinkTimer = new Timer(ValidateCommunicationLinkTask.class.getSimpleName(), true);
    }

    private Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable {
        for (int tryCount = 0; ; ) {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException ex) {
                // Only the translated root cause is rethrown, not the InvocationTargetException
                // wrapper; other reflection failures propagate unchanged.
                Throwable rootCause = delegate.retrieveExceptionTranslator().translate(retrieveRootCause(ex.getTargetException()));
                if (rootCause instanceof SocketException) {
                    LOG.warn("Can't establish connection to server. Attempt count: {}", tryCount + 1);
                    // With reconnectCount 3, failures one and two each sleep reconnectInterval ms,
                    // and the third raises IOException without sleeping; with reconnectCount 0 or
                    // less the first failure already throws.
                    if (++tryCount < reconnectCount && reconnectInterval > 0)
                        Thread.sleep(reconnectInterval);

                    if (tryCount >= reconnectCount)
                        throw new IOException(String.format("Can't establish connection to server. Count of unsuccessful attempts: %d", reconnectCount));
                } else
                    throw rootCause;
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final TimerTask validateCommunicationLinkTask= new ValidateCommunicationLinkTask();
        // Timer.schedule rejects a non-positive period, so validateLinkInterval must be above
        // zero; the first probe waits one interval.
        validateCommunicationLinkTimer.schedule(validateCommunicationLinkTask, validateLinkInterval, validateLinkInterval);
        try {
            return doInvoke(proxy, method, args);
        } finally {
            // Stops probing when the call ends; purge drops the cancelled task from the timer
            // queue.
            validateCommunicationLinkTask.cancel();
            validateCommunicationLinkTimer.purge();
        }
    }

    private class ValidateCommunicationLinkTask extends TimerTask {
        @Override
        public void run() {
            try {
                delegate.validateCommunicationLink();
            } catch (Exception ignored) {
                delegate.disconnect();
            }
        }
    }
}
