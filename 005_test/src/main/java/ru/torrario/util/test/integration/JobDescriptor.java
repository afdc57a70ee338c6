package ru.torrario.util.test.integration;

import java.io.Serializable;

/**
 * Описатель задания интеграции, исполняемого {@link JobExecutor}
 */
public interface JobDescriptor extends Serializable {
}
