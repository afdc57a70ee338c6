/*
 * Base for bean factory post processors that act on a database during container startup.
 * postProcessBeanFactory calls the public doExecute, which fetches the
 * DataSourceTransactionManager bean whose name was set through setTransactionManager. It hands
 * that manager to the subclass's protected doExecute. Bean exceptions pass through unchanged, and
 * any other exception is wrapped in BeanInitializationException. afterPropertiesSet requires the
 * manager name to be set.
 */
package ru.torrario.util.test.extension.db;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.PriorityOrdered;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.util.Assert;

public abstract class TransactionalOperationsProcessor implements InitializingBean, BeanFactoryPostProcessor, PriorityOrdered {

    /**
     * Among PriorityOrdered post processors a lower order runs earlier; the value is zero unless
     * setOrder is called.
     */
    private int order = 0;
    private String transactionManager;

    @Override
    public int getOrder() {
        return order;
    }

    protected abstract void doExecute(DataSourceTransactionManager manager) throws Exception;

    public void doExecute(BeanFactory beanFactory) throws BeansException {
        try {
            // Fetching the manager by name and type here can instantiate it, and its data source,
            // ahead of ordinary beans.
            this.doExecute(beanFactory.getBean(transactionManager, DataSourceTransactionManager.class));
        } catch (BeansException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BeanInitializationException(ex.getMessage(), ex);
        }
    }

    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        try {
            this.doExecute(beanFactory);
        } catch (BeansException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BeanInitializationException(ex.getMessage(), ex);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails when no transaction manager name was configured; the message names the concrete
        // subclass.
        Assert.notNull(transactionManager, String.format("Transaction manager not properly configured for '%s'", this.getClass().getName()));
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTransactionManager(String transactionManager) {
        this.transactionManager = transactionManager;
    }
}
