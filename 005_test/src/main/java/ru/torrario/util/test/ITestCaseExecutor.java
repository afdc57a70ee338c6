package ru.torrario.util.test;

import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.definition.TestCaseDefinition;

/**
 * Интерфейс для запуска тестов
 */
public interface ITestCaseExecutor<TSD extends TestCaseDefinition> {

    /**
     * Способ запуска тестов
     * @param testDescriptor TestNG описатель данных теста
     */
    public void executeTestMethod(DataBaseTestDescriptor<TSD> testDescriptor) throws Exception;
}
