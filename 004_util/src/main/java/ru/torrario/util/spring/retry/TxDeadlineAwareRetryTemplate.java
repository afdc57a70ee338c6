/*
 * Adds a transaction deadline check to RetryTemplate, so retries stop once the current
 * transaction's timeout has passed. Before each attempt the template asks canRetry. Only after the
 * retry policy agrees is the connection holder bound to the configured DataSource asked for its
 * remaining time, and that call throws once the deadline is over.
 */
package ru.torrario.util.spring.retry;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.context.RetryContextSupport;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.TransactionTimedOutException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import ru.torrario.util.spring.transaction.support.TransactionUtil;

public class TxDeadlineAwareRetryTemplate extends RetryTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(TxDeadlineAwareRetryTemplate.class);

    private final DataSource dataSource;

    @Override
    protected boolean canRetry(RetryPolicy retryPolicy, RetryContext context) {
        boolean canRetry = super.canRetry(retryPolicy, context);
        // Contexts that are not RetryContextSupport skip the deadline check, since the timeout
        // could not be attached to their last failure.
        if (canRetry && context instanceof RetryContextSupport) {
            return checkNoTimedOutTransactions((RetryContextSupport) context);
        } else {
            return canRetry;
        }
    }

    private boolean checkNoTimedOutTransactions(RetryContextSupport context) {
        try {
            assertNoTimedOutTransactions();
            return true;
        } catch (TransactionTimedOutException e) {
            LOG.warn("Tx deadline reached. Interrupting retry process");
            // The timeout is attached to the last failure, so the exception finally thrown shows
            // why retries stopped. Before the first attempt there is no failure, and the timeout
            // itself is thrown.
            if (context.getLastThrowable() == null) throw e;
            context.getLastThrowable().addSuppressed(e);
            return false;
        }
    }

    private void assertNoTimedOutTransactions() throws TransactionTimedOutException {
        // Nothing is checked outside a transaction, when no connection is bound for this
        // DataSource, or when the bound holder has no timeout.
        if (TransactionUtil.isTransactionActive()) {
            ConnectionHolder holder = (ConnectionHolder) TransactionSynchronizationManager.getResource(dataSource);
            // getTimeToLiveInMillis is called only for its check: Spring throws
            // TransactionTimedOutException from it once the deadline has passed and marks the
            // holder rollback-only.
            if (holder != null && holder.hasTimeout()) {
                //noinspection ResultOfMethodCallIgnored
                holder.getTimeToLiveInMillis();
            }
        }
    }

    public TxDeadlineAwareRetryTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
