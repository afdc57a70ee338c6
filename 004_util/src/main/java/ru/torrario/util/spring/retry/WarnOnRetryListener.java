/*
 * Retry listener that logs a warning for each failed attempt, with the attempt number and a short
 * error description.
 */
package ru.torrario.util.spring.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.classify.BinaryExceptionClassifier;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.listener.RetryListenerSupport;

public class WarnOnRetryListener extends RetryListenerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(WarnOnRetryListener.class);

    private BinaryExceptionClassifier retryableClassifier;


    @Override
    public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
        // Without a classifier every failure is logged. With one, only failures it classifies as
        // retryable are logged, so other errors pass silently here.
        if (retryableClassifier == null || retryableClassifier.classify(throwable)) {
            LOG.warn("Attempt #{} failed: {}", context.getRetryCount(), getErrorDescription(throwable));
        }
    }

    private static String getErrorDescription(Throwable error) {
        // For example, a message "Insert failed" caused by "lock timeout" gives "Insert failed
        // (lock timeout)". A null message falls back to the simple class name, and a cause message
        // equal to the main text is omitted to avoid repeating it.
        String mainText = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        if (error.getCause() != null && error.getCause().getMessage() != null && !error.getCause().getMessage().equals(mainText)) {
            return mainText + " (" + error.getCause().getMessage() + ")";
        } else {
            return mainText;
        }
    }


    public void setRetryableClassifier(BinaryExceptionClassifier retryableClassifier) {
        this.retryableClassifier = retryableClassifier;
    }
}
