/*
 * Runs a list of SQL scripts against the data source of a named transaction manager while the
 * Spring container processes bean definitions. All scripts share a single JdbcTemplate, and each
 * script runs in its own new transaction, in list order.
 */
package ru.torrario.util.test.extension.db;

import java.util.List;

import lombok.Setter;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.spring.jdbc.SqlScriptExecutor;

@Setter
public class ScriptOperationsProcessor extends TransactionalOperationsProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

    private List<SqlScriptDescriptor> resources;

    @Override
    protected void doExecute(final DataSourceTransactionManager manager) throws Exception {
        final JdbcOperations jdbcOperations = new JdbcTemplate(manager.getDataSource());

        TransactionOperations transactionOperations = new TransactionTemplate(manager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
        // Each script gets a separate REQUIRES_NEW transaction. If a script throws a runtime
        // exception, only its own work is rolled back: earlier scripts stay committed, and later
        // ones are not run because the exception leaves the loop.
        for (final SqlScriptDescriptor script : resources) {
            transactionOperations.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    SqlScriptExecutor.executeSqlScript(script, jdbcOperations);
                }
            });
        }
    }
}
