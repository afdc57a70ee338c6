/*
 * Declares the hooks a database test extension implements; each receives the current case's
 * descriptor and may throw any exception.
 */
package ru.torrario.util.test.extension;

import ru.torrario.util.test.database.DataBaseTestDescriptor;

public interface DataBaseTestExtensionExecutor {

    void beforeFillDatabase(DataBaseTestDescriptor descriptor) throws Exception;

    void beforeExecution(DataBaseTestDescriptor descriptor) throws Exception;

    void afterExecution(DataBaseTestDescriptor descriptor) throws Exception;
}
