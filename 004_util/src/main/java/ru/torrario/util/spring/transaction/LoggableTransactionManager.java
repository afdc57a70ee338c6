/*
 * Logs the lifecycle of JDBC transactions at INFO level, indenting each line by a per-thread
 * nesting depth. Each override writes its message and then calls the matching superclass hook,
 * except suspend and resume, which call the superclass first and log afterwards. Begin raises the
 * depth, and commit or rollback lowers it, but only while INFO is enabled and the transaction name
 * is not in the silent set. Savepoint, suspend, resume and rollback-only messages use the current
 * depth without changing it.
 */
package ru.torrario.util.spring.transaction;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Подробный лог транзакций
 */
@SuppressWarnings({"StaticMethodOnlyUsedInOneClass", "MagicCharacter", "MagicNumber"})
public class LoggableTransactionManager extends DataSourceTransactionManager {

    private static final long serialVersionUID = 4010544167136101261L;
    private static final Logger LOG = LoggerFactory.getLogger(LoggableTransactionManager.class);

    // Transactions named here get no begin, commit, rollback, suspend or rollback-only lines and
    // leave the depth unchanged; savepoint and resume lines are still written.
    private Set<String> silentTransactionNames = Collections.emptySet();

    // Each thread starts at -1, so the first begin raises it to 0 and that transaction is logged
    // with no indent.
    private ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return -1;
        }
    };

    public void setSilentTransactionNames(Set<String> silentTransactionNames) {
        // A null argument becomes an empty set, so shouldLog can always call contains on a real
        // set.
        this.silentTransactionNames = silentTransactionNames != null ? silentTransactionNames : Collections.<String>emptySet();
    }

    private void stepIn() {
        depth.set(depth.get() + 1);
    }

    private void stepOut() {
        depth.set(depth.get() - 1);
    }

    private String getIndent() {
        // Each level adds four spaces, so depth 2 gives eight; the clamp keeps a depth of -1 from
        // giving a negative repeat count.
        return StringUtils.repeat("    ", Math.max(0, depth.get()));
    }

    private boolean shouldLog(String transactionName) {
        return !silentTransactionNames.contains(transactionName);
    }

    private boolean shouldLogCurrent() {
        return shouldLog(TransactionSynchronizationManager.getCurrentTransactionName());
    }

    private String getTransactionId(Object transaction) {
        // The hash code only tells transaction objects apart in the log and is not a unique key; a
        // null transaction prints as "???".
        return transaction != null ? "#" + transaction.hashCode() : "???";
    }

    private String getCurrentTransactionName() {
        return " [" + Objects.toString(TransactionSynchronizationManager.getCurrentTransactionName(), "?") + ']';
    }

    @Override
    protected void prepareSynchronization(DefaultTransactionStatus status, TransactionDefinition definition) {
        // Nested propagation on a status that is not a new transaction means a savepoint inside
        // the existing one, so it is logged here rather than in doBegin.
        if (definition.getPropagationBehavior() == TransactionDefinition.PROPAGATION_NESTED && !status.isNewTransaction()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(getIndent() + "Creating savepoint " + getTransactionId(status.getTransaction()) + " [" + definition.getName() + ']');
            }
        }
        super.prepareSynchronization(status, definition);
    }

    private void logBegin(Object transaction, TransactionDefinition definition) {
        String message = getIndent() + "Begin tx  \t" + getTransactionId(transaction);
        message += " [" + StringUtils.defaultString(definition.getName(), "?") + ']';
        LOG.info(message);
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        // The depth is raised before logBegin, so a transaction's begin line sits one indent
        // deeper than its enclosing one.
        if (LOG.isInfoEnabled() && shouldLog(definition.getName())) {
            stepIn();
            logBegin(transaction, definition);
        }
        super.doBegin(transaction, definition);
    }

    private Object getSuspendingTransaction() {
        Object suspendingTransaction;
        try {
            // Reads the status from the transaction aspect rather than the argument; with no
            // aspect-managed transaction it throws NoTransactionException, which becomes null and
            // prints as "???".
            suspendingTransaction = ((DefaultTransactionStatus) TransactionAspectSupport.currentTransactionStatus()).getTransaction();
        } catch (NoTransactionException swallowed) {
            suspendingTransaction = null;
        }
        return suspendingTransaction;
    }

    @Override
    protected Object doSuspend(Object transaction) {
        Object result = super.doSuspend(transaction);
        if (LOG.isInfoEnabled() && shouldLogCurrent()) {
            LOG.info(getIndent() + "Suspend tx \t" + getTransactionId(getSuspendingTransaction()) + getCurrentTransactionName());
        }
        return result;
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
        super.doResume(transaction, suspendedResources);
        if (LOG.isInfoEnabled()) {
            LOG.info(getIndent() + "Resuming previous transaction");
        }
    }

    @Override
    protected void prepareForCommit(DefaultTransactionStatus status) {
        if (LOG.isInfoEnabled() && status.hasSavepoint()) {
            LOG.info(getIndent() + "Commit savepoint " + getTransactionId(status.getTransaction()));
        }
        super.prepareForCommit(status);
    }

    private void logCommit(DefaultTransactionStatus status) {
        LOG.info(getIndent() + "Commit tx \t" + getTransactionId(status.getTransaction()) + getCurrentTransactionName());
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        // The commit line is written before stepOut, so it has the same indent as the matching
        // begin line.
        if (LOG.isInfoEnabled() && shouldLogCurrent()) {
            logCommit(status);
            stepOut();
        }
        super.doCommit(status);
    }

    private void logRollback(DefaultTransactionStatus status) {
        LOG.info(getIndent() + "Rollback tx \t" + getTransactionId(status.getTransaction()) + getCurrentTransactionName());
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        if (LOG.isInfoEnabled() && shouldLogCurrent()) {
            LOG.info(getIndent() + "Set ROLLBACK-ONLY tx \t" + getTransactionId(status.getTransaction()) + getCurrentTransactionName());
        }
        super.doSetRollbackOnly(status);
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        // As in doCommit, the rollback line is written at the transaction's own depth before the
        // depth is lowered.
        if (LOG.isInfoEnabled() && shouldLogCurrent()) {
            logRollback(status);
            stepOut();
        }
        super.doRollback(status);
    }
}
