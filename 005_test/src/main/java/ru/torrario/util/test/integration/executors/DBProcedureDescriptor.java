/*
 * A serializable job description naming a stored procedure and its input parameters by name, with
 * accessors generated by Lombok.
 */
package ru.torrario.util.test.integration.executors;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import ru.torrario.util.test.integration.JobDescriptor;

/**
 * Вызов хранимой процедуры {@code catalog.procedureName} или {@code procedureName} с входными параметрами
 */
@Getter @Setter
public class DBProcedureDescriptor implements JobDescriptor {

    private static final long serialVersionUID = 1L;

    private String procedureName;
    /**
     * Values may be of any type, but the map and its values must themselves be serializable for
     * the descriptor to serialize.
     */
    private Map<String, ?> parameters;

    @Override
    public String toString() {
        return "DBProcedureDescriptor {" + procedureName + ' ' + parameters + '}';
    }
}
