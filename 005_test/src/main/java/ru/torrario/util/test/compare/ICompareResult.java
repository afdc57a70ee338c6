package ru.torrario.util.test.compare;

/**
 * Общий контракт результатов сравнения
 */
public interface ICompareResult {

    /**
     * Признак, что данные идентичны
     * @return Признак, что данные идентичны
     */
    boolean isIdentical();

    /**
     * Что именно не так
     * @return описание проблем сравнения
     */
    String describeDifference();
}
