package ru.torrario.util.test.integration;

/**
 * Сессия, в которой исполняются задания одного тест-кейса
 */
public interface TestSession {
}
