package ru.torrario.util.test.integration.executors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

import ru.torrario.util.spring.Assert;
import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.integration.JobExecutor;
import ru.torrario.util.test.integration.TestSession;

/**
 * Выполнение хранимых процедур вызовом через {@link SimpleJdbcCall}.<br />
 * Тип используемого для выполнения {@link DataSource} объекта может быть настроен с помощью {@link Resource}.<br />
 * Допустимые форматы {@link DBProcedureDescriptor#setProcedureName(String)}: {@code catalog.procedureName} или {@code procedureName}
 */
public class DBProcedureExecutor<S extends TestSession> implements JobExecutor<DBProcedureDescriptor, S> {

    @Resource(name = "dataSource")
    protected DataSource dataSource;

    @Override
    public void execute(DataBaseTestDescriptor testDescriptor, DBProcedureDescriptor jobDescriptor, S executionSession) {
        // Splits on a literal dot, so "cat.proc" gives catalog "cat" and procedure "proc". "a.b.c"
        // gives three parts and fails the check below. A trailing dot is dropped by split, so
        // "proc." is treated as "proc".
        String[] procedureNameParts = jobDescriptor.getProcedureName().split("\\.");
        Assert.isTrue(procedureNameParts.length <= 2, "Wrong procedure name format [" + jobDescriptor.getProcedureName() + ']');

        SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource);
        if (procedureNameParts.length == 2) {
            jdbcCall.withCatalogName(procedureNameParts[0]);
            jdbcCall.withProcedureName(procedureNameParts[1]);
        } else {
            jdbcCall.withProcedureName(procedureNameParts[0]);
        }
        // The descriptor parameters, if any, are passed as the call's input values. Each is declared
        // under its name, since Spring reads no procedure metadata for some databases (H2 among
        // them) and would then call the procedure without them.
        if (jobDescriptor.getParameters() != null) jobDescriptor.getParameters().forEach((name, value) -> jdbcCall.addDeclaredParameter(
                new SqlParameter(name, StatementCreatorUtils.javaTypeToSqlParameterType(value != null ? value.getClass() : null))));
        jdbcCall.execute(jobDescriptor.getParameters());
    }

    @Override
    public boolean supports(Class<? extends DBProcedureDescriptor> jobDescriptorClass) {
        // Because of the generic bound, this is true only for DBProcedureDescriptor itself, not
        // for its subclasses.
        return jobDescriptorClass.isAssignableFrom(DBProcedureDescriptor.class);
    }
}
