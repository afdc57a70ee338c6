package ru.torrario.util.test;

/**
 * Интерфейс простого описателя теста
 */
public interface ITestDescriptor {

    /**
     * Название тест-кейса
     * @return название тест-кейса
     */
    String getCaseName();

    /**
     * Признак, нужно ли пропустить тест
     * @return Признак, нужно ли пропустить тест
     */
    boolean isSkipped();

    /**
     * Требуемый комментарий по теста
     * @return Требуемый комментарий по теста
     */
    String getSkipReason();
}
