package ru.torrario.util.test;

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
    void beforeExecution(DataBaseContextTests.TestParametersDescriptor parametersDescriptor) throws Exception;

    /**
     * Метод выполняется после завершения выполнения проверки
     *
     * @param parametersDescriptor дескриптор параметров данных параметров
     * @throws Exception в случае возникновения ошибок
     */
    void afterExecution(DataBaseContextTests.TestParametersDescriptor parametersDescriptor) throws Exception;
}
