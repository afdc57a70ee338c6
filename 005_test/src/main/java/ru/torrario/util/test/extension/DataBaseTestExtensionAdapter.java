/*
 * Gives database test extensions a base with empty implementations of all three hooks, so a
 * subclass overrides only the ones it needs. Lombok's @Setter supplies setApplicationContext,
 * which satisfies ApplicationContextAware, and setOrder. The order defaults to zero and is
 * returned by getOrder.
 */
package ru.torrario.util.test.extension;

import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

import ru.torrario.util.test.database.DataBaseTestDescriptor;

@Setter
public abstract class DataBaseTestExtensionAdapter implements DataBaseTestExtensionExecutor, Ordered, ApplicationContextAware {

    /**
     * Created per instance from the runtime class, so subclasses log under their own name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected ApplicationContext applicationContext;
    protected int order;

    public DataBaseTestExtensionAdapter() {
        this(0);
    }

    public DataBaseTestExtensionAdapter(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void beforeFillDatabase(DataBaseTestDescriptor descriptor) throws Exception {
    }

    @Override
    public void beforeExecution(DataBaseTestDescriptor descriptor) throws Exception {
    }

    @Override
    public void afterExecution(DataBaseTestDescriptor descriptor) throws Exception {
    }
}
