package ru.torrario.util.test.integration;

import lombok.Getter;
import lombok.Setter;

/**
 * Настройки DbUnit для тест-кейсов интеграции: фабрика типов, обработчик метаданных и схема
 */
@Getter @Setter
public class TestCaseDescriptor {

    private Class<?> dataTypeFactory;
    private Class<?> metadataHandler;
    private String schemaName;
}
