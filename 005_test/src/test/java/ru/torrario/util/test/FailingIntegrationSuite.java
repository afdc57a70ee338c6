package ru.torrario.util.test;

import ru.torrario.util.test.database.DataBaseTestDescriptor;

/**
 * The integration suite with a broken after hook, run through the TestNG API by
 * IntegrationContextTestsTest.
 */
public class FailingIntegrationSuite extends IntegrationSuite {

    @Override
    protected void executeAfterJobs(DataBaseTestDescriptor testDescriptor) {
        throw new IllegalStateException("after hook broken");
    }
}
