/*
 * Gives each active Spring-managed transaction one timestamp that stays the same for every call
 * made inside it on the current thread. The first getTransactionStartDate call in a transaction
 * creates a holder and binds it as a thread resource under the class name. That holder's date is
 * the time of that first call, not the real start of the transaction. The holder is also
 * registered as a synchronization, and later calls read the bound holder. Its callbacks drop it
 * when the transaction completes or is suspended, and bind it again on resume.
 */
package ru.torrario.util.spring.transaction.support;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import ru.torrario.util.core.date.DateUtil;

public abstract class TransactionUtil {

    private static final transient Logger LOG = LoggerFactory.getLogger(TransactionUtil.class);

    /**
     * Key under which the holder is bound in the thread's transaction resources.
     */
    private static final String RESOURCE_NAME = TransactionUtil.class.getName();

    private TransactionUtil() {
        // nop
    }

    public static boolean isTransactionActive() {
        // Both checks are needed: synchronization can be active without an actual transaction, and
        // in that case this returns false.
        return TransactionSynchronizationManager.isSynchronizationActive() && TransactionSynchronizationManager.isActualTransactionActive();
    }

    public static Date getTransactionStartDate() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            if (TransactionSynchronizationManager.isActualTransactionActive()) {
                TransactionSynchronizationHolder holder = (TransactionSynchronizationHolder) TransactionSynchronizationManager.getResource(RESOURCE_NAME);
                if (holder == null) {
                    holder = new TransactionSynchronizationHolder();
                    // Binding the holder means the next call in this transaction finds the same
                    // holder and date. Registering it is what later triggers the cleanup
                    // callbacks.
                    TransactionSynchronizationManager.bindResource(RESOURCE_NAME, holder);
                    TransactionSynchronizationManager.registerSynchronization(holder);

                    LOG.trace("Transaction synchronization registered");
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Transaction synchronized at {}", DateUtil.formatDateTime(holder.date));
                }
                return holder.date;
            } else throw new IllegalStateException("No active transaction found");
        } else throw new IllegalStateException("TransactionSynchronization is not active");
    }

    /**
     * afterCompletion clears the date and unbinds the holder, so the next transaction on this
     * thread gets a fresh date. suspend and resume unbind and bind it again, so a transaction
     * started while this one is suspended gets its own date.
     */
    private static class TransactionSynchronizationHolder extends TransactionSynchronizationAdapter {

        private volatile Date date = new Date();

        @Override
        public void afterCompletion(int status) {
            date = null;
            TransactionSynchronizationManager.unbindResourceIfPossible(RESOURCE_NAME);
        }

        @Override
        public void suspend() {
            TransactionSynchronizationManager.unbindResourceIfPossible(RESOURCE_NAME);
        }

        @Override
        public void resume() {
            TransactionSynchronizationManager.bindResource(RESOURCE_NAME, this);
        }

    }

}
