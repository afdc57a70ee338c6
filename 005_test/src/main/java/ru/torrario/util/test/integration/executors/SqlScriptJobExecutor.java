package ru.torrario.util.test.integration.executors;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;

import ru.torrario.util.spring.jdbc.SqlScriptExecutor;
import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.integration.JobExecutor;
import ru.torrario.util.test.integration.TestSession;

/**
 * Выполнение скрипта на unit проверки с помощью {@link SqlScriptExecutor} {@link SqlScriptJobDescriptor}.<br />
 * Тип используемого для выполнения {@link JdbcTemplate} объекта может быть настроен с помощью {@link Resource}.
 */
public class SqlScriptJobExecutor<S extends TestSession> implements JobExecutor<SqlScriptJobDescriptor, S> {

    @Resource(name = "jdbcTemplate")
    protected JdbcTemplate jdbcTemplate;

    @Override
    public void execute(DataBaseTestDescriptor testDescriptor, SqlScriptJobDescriptor jobDescriptor, S executionSession) {
        // Only the script descriptor is used; the test descriptor and session are ignored.
        // Statements run through the injected jdbcTemplate bean.
        SqlScriptExecutor.executeSqlScript(jobDescriptor.getSqlScriptDescriptor(), jdbcTemplate);
    }

    @Override
    public boolean supports(Class<? extends SqlScriptJobDescriptor> jobDescriptorClass) {
        // Because of the generic bound, only SqlScriptJobDescriptor itself is accepted, not its
        // subclasses.
        return jobDescriptorClass.isAssignableFrom(SqlScriptJobDescriptor.class);
    }
}
