package ru.torrario.util.test.integration;

import ru.torrario.util.test.database.DataBaseTestDescriptor;

/**
 * Исполнитель заданий интеграции
 * @param <J> тип описателя задания
 * @param <S> тип сессии
 */
public interface JobExecutor<J extends JobDescriptor, S extends TestSession> {

    void execute(DataBaseTestDescriptor testDescriptor, J jobDescriptor, S executionSession);

    boolean supports(Class<? extends J> jobDescriptorClass);
}
