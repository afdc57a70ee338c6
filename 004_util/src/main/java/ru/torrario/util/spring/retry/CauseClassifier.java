/*
 * Picks a retry policy for an exception by its own type and the type of its direct cause. A match
 * gets the configured policy, and anything else gets a policy that never retries.
 */
package ru.torrario.util.spring.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.classify.Classifier;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.policy.NeverRetryPolicy;

public class CauseClassifier<T extends Throwable> implements Classifier<T, RetryPolicy> {

    private static final Logger LOG = LoggerFactory.getLogger(CauseClassifier.class);
    private static final NeverRetryPolicy NEVER_RETRY = new NeverRetryPolicy();

    private final Class<T> rootException;
    private final Class<? extends Throwable> causeException;

    private final RetryPolicy policy;


    @Override
    public RetryPolicy classify(T classifiable) {
        if (isRetriable(classifiable)) {
            return policy;
        } else {
            return NEVER_RETRY;
        }
    }

    /**
     * Both checks must pass. With root RuntimeException and cause IOException, a RuntimeException
     * wrapping an IOException is retried, while one with no cause or one wrapping an SQLException
     * is not. Only the immediate cause is inspected, never deeper ones.
     */
    private boolean isRetriable(T error) {
        return isOfType(error, rootException)
                && isOfType(error.getCause(), causeException);
    }

    private static boolean isOfType(Object obj, Class<?> type) {
        // Subclasses of the type match; null never matches.
        return obj != null && type.isAssignableFrom(obj.getClass());
    }

    public CauseClassifier(Class<T> rootException, Class<? extends Throwable> causeException, RetryPolicy policy) {
        this.rootException = rootException;
        this.causeException = causeException;
        this.policy = policy;
    }
}
