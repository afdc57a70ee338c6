/*
 * A minimal concrete IntegrationContextTests for the tests above. It names the suite directory,
 * records each session and hook call in EVENTS, and provides two static methods that H2 can call
 * as stored procedures. Each case from the createTestCases data provider reaches run, which hands
 * it to executeTest.
 */
package ru.torrario.util.test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.test.context.ContextConfiguration;
import org.testng.annotations.Test;

import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.integration.TestCaseDescriptor;
import ru.torrario.util.test.integration.TestSession;

/**
 * An integration test of a user of the library, run through the TestNG API by
 * IntegrationContextTestsTest.
 */
@ContextConfiguration("classpath:integration/integration-context.xml")
public class IntegrationSuite extends IntegrationContextTests<TestCaseDescriptor, TestSession> {

    /**
     * A static, thread-safe list so that the outer test can read what the suite instance recorded.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** The H2 stored procedure ADD_PERSON. */
    public static void addPerson(Connection connection, int id, String name) throws SQLException {
        // H2 passes the current connection as the first argument of a Java procedure, so the
        // insert joins the caller's transaction. id and name fill the two columns of persons in
        // table order.
        try (PreparedStatement statement = connection.prepareStatement("insert into persons values (?, ?)")) {
            statement.setInt(1, id);
            statement.setString(2, name);
            statement.executeUpdate();
        }
    }

    /** The parameterless H2 stored procedure NAMES_TO_UPPER. */
    public static void namesToUpper(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Takes no parameters and updates every row of persons.
            statement.executeUpdate("update persons set name = upper(name)");
        }
    }

    @Override
    protected String getPathToSuite() {
        // Resource path of the directory that holds the cases and their jobs.
        return "integration/suite";
    }

    @Override
    protected TestSession createSession(DataBaseTestDescriptor descriptor) {
        EVENTS.add("session " + descriptor.getCaseName());
        // TestSession declares no methods, so an empty anonymous instance is enough.
        return new TestSession() {
        };
    }

    @Override
    protected void disposeSession(DataBaseTestDescriptor descriptor, TestSession session) {
        EVENTS.add("dispose " + descriptor.getCaseName());
    }

    @Override
    protected void executeBeforeJobs(DataBaseTestDescriptor testDescriptor) {
        // Records the persons row count before the jobs run; the outer test expects 1 here and 2
        // in the after hook.
        EVENTS.add("before " + jdbcTemplate.queryForObject("select count(*) from persons", Integer.class));
    }

    @Override
    protected void executeAfterJobs(DataBaseTestDescriptor testDescriptor) {
        EVENTS.add("after " + jdbcTemplate.queryForObject("select count(*) from persons", Integer.class));
    }

    /**
     * Each DataBaseTestDescriptor from the inherited createTestCases provider becomes one TestNG
     * invocation.
     */
    @Test(dataProvider = "createTestCases")
    public void run(DataBaseTestDescriptor descriptor) throws Exception {
        executeTest(this, descriptor);
    }
}
