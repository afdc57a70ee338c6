/*
 * Checks three JDBC helpers against private in-memory H2 databases: running an SQL script with and
 * without tolerance for errors and missing files, creating or recreating a schema from a Spring
 * context when a system property asks for it, and reading query rows through an iterator that
 * regroups them into batches. Each test opens its own named database, so rows written in one test
 * never show up in another.
 */
package ru.torrario.util.jdbc;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.expectThrows;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.CannotReadScriptException;
import org.testng.annotations.Test;

import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.collection.IteratorUtil;
import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.spring.jdbc.SqlScriptExecutor;

public class JdbcJobsTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes.
     * DriverManagerDataSource opens a new connection for each call, so without it every query
     * would see an empty database. Any other data source that uses the same URL in this JVM
     * reaches the same data.
     */
    private static JdbcTemplate database(String name) {
        return new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", ""));
    }

    @Test
    public void sqlScriptsRunStatementByStatement() {
        // The descriptor built with true is expected to skip the failing statement and carry on,
        // so both Ann and Bob are inserted.
        JdbcTemplate tolerant = database("scripts1");
        SqlScriptExecutor.executeSqlScript(new SqlScriptDescriptor(new ClassPathResource("jdbc/people.sql"), true), tolerant);
        assertEquals(tolerant.queryForList("select name from people order by id", String.class), Arrays.asList("Ann", "Bob"));

        // A fresh database is used so the strict run does not see the rows left by the tolerant
        // run.
        JdbcTemplate strict = database("scripts2");
        expectThrows(DataIntegrityViolationException.class,
                () -> SqlScriptExecutor.executeSqlScript(new SqlScriptDescriptor(new ClassPathResource("jdbc/people.sql")), strict));
        // Only Ann remains, so statements that ran before the failure stay applied and nothing
        // after it runs.
        assertEquals(strict.queryForList("select name from people", String.class), Arrays.asList("Ann"));

        SqlScriptDescriptor missing = new SqlScriptDescriptor(new ClassPathResource("jdbc/missing.sql"));
        // A missing resource throws by default. Once continueOnMissing is set, the same call
        // returns quietly, which is all the last line checks.
        expectThrows(CannotReadScriptException.class, () -> SqlScriptExecutor.executeSqlScript(missing, strict));
        missing.setContinueOnMissing(true);
        SqlScriptExecutor.executeSqlScript(missing, strict);
    }

    @Test
    public void databaseInitRunsOrderedScriptsOnlyWhenAsked() {
        JdbcTemplate jdbc = database("init");
        new ClassPathXmlApplicationContext("jdbc/init-context.xml").close();
        // H2 stores unquoted table names in upper case, so the catalog is queried for 'ITEMS'. The
        // first context starts without any flag and must leave the table uncreated.
        assertFalse(jdbc.queryForObject("select count(*) from information_schema.tables where table_name = 'ITEMS'", Integer.class) > 0);

        // The flag is read while the context starts, and it is cleared in finally so later
        // contexts and tests do not inherit it.
        System.setProperty(DatabaseInitPostProcessor.JDBC_CREATE, "true");
        try {
            new ClassPathXmlApplicationContext("jdbc/init-context.xml").close();
        } finally {
            System.clearProperty(DatabaseInitPostProcessor.JDBC_CREATE);
        }
        assertEquals(jdbc.queryForList("select name from items order by id", String.class), Arrays.asList("first", "second", "tenth"));

        // The extra row checks that recreation drops existing data. Had the scripts only been
        // replayed, the count would be 4 rather than 3.
        jdbc.update("insert into items values (99, 'stale')");
        System.setProperty(DatabaseInitPostProcessor.JDBC_RECREATE, "true");
        try {
            new ClassPathXmlApplicationContext("jdbc/init-context.xml").close();
        } finally {
            System.clearProperty(DatabaseInitPostProcessor.JDBC_RECREATE);
        }
        assertEquals(jdbc.queryForObject("select count(*) from items", Integer.class), Integer.valueOf(3));
    }

    @Test
    public void jdbcIteratorStreamsRowsInPages() throws Exception {
        JdbcTemplate jdbc = database("iterator");
        jdbc.execute("create table numbers (n int)");
        for (int i = 1; i <= 5; i++) jdbc.update("insert into numbers values (?)", i);
        DataSource dataSource = jdbc.getDataSource();
        // The bound parameter 1 keeps rows 2 to 5, and the lambda maps column 1 of each row to an
        // Integer.
        JDBCIterator<Integer> rows = new JDBCIterator<>(dataSource, 2, (rs, row) -> rs.getInt(1), "select n from numbers where n > ? order by n", new Object[]{1});
        // toAsyncIterator is expected to regroup the four rows into lists of 3, giving [2, 3, 4]
        // and then the leftover [5]. Try-with-resources closes the iterator even when the
        // assertion fails.
        try (CloseableIterator<List<Integer>> pages = IteratorUtil.toAsyncIterator(rows, 3, 1)) {
            assertEquals(Lists.newArrayList(pages), Arrays.asList(Arrays.asList(2, 3, 4), Arrays.asList(5)));
        }
    }
}
