/*
 * Extends Spring's DefaultMessageListenerContainer with its own reconnect loop. The loop retries
 * the JMS connection under a BackOff policy and stops the container once the policy gives up. A
 * long back-off wait is split into one-second sleeps, so a stop request ends it early. setBackOff
 * passes the policy to the superclass and also keeps it here, because
 * refreshConnectionUntilSuccessful reads this field.
 */
package ru.torrario.util.spring.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.JmsUtils;
import org.springframework.util.backoff.BackOff;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.FixedBackOff;

/**
 * Кастомизированный контейнер для потребления сообщений с очереди JMS
 * <p>
 * Внимание, некоторые внутренние атрибуты закрыты видимостью, поэтому не обрабатываются контейнером
 *
 */
public class CustomMessageListenerContainer extends DefaultMessageListenerContainer {

    private static final long SLEEP_DELAY = 1000L;

    /**
     * By default, retries every 5000 ms with a practically unlimited attempt count of
     * Long.MAX_VALUE; only setBackOff replaces it.
     */
    private BackOff backOff = new FixedBackOff(5000, Long.MAX_VALUE);

    @Override
    public void setBackOff(BackOff backOff) {
        super.setBackOff(backOff);
        this.backOff = backOff;
    }
    
    /**
     * Returns false only when the policy signals STOP. An interrupt ends the wait early and
     * restores the thread's interrupt flag, but the method still returns true.
     */
    protected boolean applyBackOffTime(BackOffExecution execution) {
        long interval = execution.nextBackOff();
        if (interval == BackOffExecution.STOP) {
            return false;
        }
        try {
            // Example: an interval of 800 ms sleeps once. An interval of 5000 ms sleeps in 1000 ms
            // steps while the container runs, so the total wait can exceed the interval by up to
            // one step.
            if (interval <= SLEEP_DELAY) {
                Thread.sleep(interval);
            } else {
                // Minimize wait time if shutdown signal received
                long deadLine = System.currentTimeMillis() + interval;
                while (this.isRunning() && System.currentTimeMillis() < deadLine) {
                    Thread.sleep(SLEEP_DELAY);
                }
            }
        } catch (InterruptedException interEx) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Запускаем новую сессию начинаем блокировать текущий поток
     */
    protected void refreshConnectionUntilSuccessful() {
        // A new execution is started on each call, so each reconnect episode begins the policy
        // from its start.
        BackOffExecution execution = backOff.start();
        while (isRunning()) {
            try {
                // A shared connection is rebuilt in place; otherwise a connection is opened and
                // closed at once, only to confirm that one can be created.
                if (sharedConnectionEnabled()) {
                    refreshSharedConnection();
                } else {
                    Connection con = createConnection();
                    JmsUtils.closeConnection(con);
                }

                logger.warn("Successfully refreshed JMS Connection");
                break;
            } catch (Exception ex) {
                // JMS failures also reach the registered exception listener; other exceptions are
                // only logged.
                if (ex instanceof JMSException) {
                    invokeExceptionListener((JMSException) ex);
                }

                StringBuilder msg = new StringBuilder();
                msg.append("Could not refresh JMS Connection for destination '").append(this.getDestinationDescription()).append("' - ");
                msg.append("retrying using ").append(execution).append(". ");
                msg.append("Cause: ");
                msg.append(ex instanceof JMSException ? JmsUtils.buildExceptionMessage((JMSException) ex) : ex.getMessage());

                // The stack trace is logged only at trace level; debug and the default warn level
                // log just the message.
                if (logger.isTraceEnabled()) {
                    logger.trace(msg, ex);
                } else if (logger.isDebugEnabled()) {
                    logger.debug(msg);
                } else {
                    logger.warn(msg);
                }
            }

            // Reached only after a failure, since success breaks out of the loop. When the policy
            // is exhausted the container is stopped, which makes isRunning false and ends the
            // loop.
            if (!applyBackOffTime(execution)) {
                StringBuilder msg = new StringBuilder();
                msg.append("Stopping container for destination '").append(this.getDestinationDescription()).append("' - ");
                msg.append("back off policy does not allow ");
                msg.append("for further attempts.");
                logger.error(msg.toString());
                this.stop();
            }
        }
    }
}
