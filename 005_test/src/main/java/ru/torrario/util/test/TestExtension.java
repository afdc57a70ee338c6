package ru.torrario.util.test;

import ru.torrario.util.test.database.DataBaseTestDescriptor;

/**
 * Интерфейс для расширений контроллера (для решения узкоспецифических задач)
 */
public interface TestExtension {

    /**
     * Метод выполняется перед началом выполнения проверки
     *
     * @param parametersDescriptor дескриптор параметров данных параметров
     * @throws Exception в случае возникновения ошибок
     */
    void beforeExecution(DataBaseTestDescriptor parametersDescriptor) throws Exception;

    /**
     * Метод выполняется после завершения выполнения проверки
     *
     * @param parametersDescriptor дескриптор параметров данных параметров
     * @throws Exception в случае возникновения ошибок
     */
    void afterExecution(DataBaseTestDescriptor parametersDescriptor) throws Exception;
}
