/*
 * Handler that writes a configurable log entry for each outcome. Success and failure each take an
 * optional descriptor giving level, message and arguments, and an unset descriptor makes that
 * outcome silent. A failed check does not throw here, so the validation processor counts no
 * failure for it. Only an unrecognized level number raises IllegalArgumentException, which the
 * processor does count.
 */
package ru.torrario.util.spring.validation.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

import ru.torrario.util.spring.validation.BeanFactoryValidatorHandler;

public class LoggingValidatorHandler implements BeanFactoryValidatorHandler {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private LogDescriptor successDescriptor;
    private LogDescriptor failureDescriptor;

    public void setSuccessDescriptor(LogDescriptor successDescriptor) {
        this.successDescriptor = successDescriptor;
    }

    public void setFailureDescriptor(LogDescriptor failureDescriptor) {
        this.failureDescriptor = failureDescriptor;
    }

    /**
     * Selects the Logger method matching the descriptor's level number and passes the arguments
     * array as the varargs that fill {} placeholders in the message. Any other number, for example
     * 25, throws IllegalArgumentException.
     */
    private void doLog(LogDescriptor logDescriptor) {
        // Level numbers: 0 trace, 10 debug, 20 info, 30 warn, 40 error
        switch(logDescriptor.getLogLevel()) {
            case LocationAwareLogger.TRACE_INT:
                LOG.trace(logDescriptor.getLogMessage(), logDescriptor.getLogArguments());
                break;
            case LocationAwareLogger.DEBUG_INT:
                LOG.debug(logDescriptor.getLogMessage(), logDescriptor.getLogArguments());
                break;
            case LocationAwareLogger.INFO_INT:
                LOG.info(logDescriptor.getLogMessage(), logDescriptor.getLogArguments());
                break;
            case LocationAwareLogger.WARN_INT:
                LOG.warn(logDescriptor.getLogMessage(), logDescriptor.getLogArguments());
                break;
            case LocationAwareLogger.ERROR_INT:
                LOG.error(logDescriptor.getLogMessage(), logDescriptor.getLogArguments());
                break;
            default:
                throw new IllegalArgumentException(String.format("Level number '%d' is not recognized.", logDescriptor.getLogLevel()));
        }
    }

    @Override
    public void success() {
        if (successDescriptor != null) {
            doLog(successDescriptor);
        }
    }

    @Override
    public void failure() {
        if (failureDescriptor != null) {
            doLog(failureDescriptor);
        }
    }

    /**
     * Level, message and arguments for one log entry. The message is fixed at construction, while
     * the level and arguments can be set afterwards through the setters.
     */
    public static class LogDescriptor {
        private int logLevel;
        private final String logMessage;
        private Object[] logArguments;

        /**
         * Level 0 equals TRACE_INT, so entries built this way log at trace unless setLogLevel
         * changes it.
         */
        public LogDescriptor(String logMessage) {
            this(0, logMessage);
        }
        public LogDescriptor(int logLevel, String logMessage) {
            this.logLevel = logLevel;
            this.logMessage = logMessage;
        }

        public int getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        public String getLogMessage() {
            return logMessage;
        }

        public Object[] getLogArguments() {
            return logArguments;
        }

        public void setLogArguments(Object[] logArguments) {
            this.logArguments = logArguments;
        }
    }
}
