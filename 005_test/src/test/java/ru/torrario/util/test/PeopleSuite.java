/*
 * Runs every case folder under the suite path as a database test against the H2 context. The data
 * provider builds one descriptor per case. run hands each descriptor, with this object as the
 * ITestCaseExecutor, to executeTest. executeTestMethod then checks that the COLORS reference data
 * is still intact and runs the case's optional action.sql through the injected JdbcTemplate.
 */
package ru.torrario.util.test;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Resource;

import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.ext.h2.H2DataTypeFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.spring.jdbc.SqlScriptExecutor;
import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.definition.TestCaseDefinition;
import ru.torrario.util.test.support.TestHelper;

/**
 * A database test of a user of the library: each case runs its action.sql. Run through the TestNG
 * API by DataBaseContextTestsTest, since one of its suites fails on purpose.
 */
@ContextConfiguration("classpath:db/db-context.xml")
public class PeopleSuite extends DataBaseContextTests implements ITestCaseExecutor<TestCaseDefinition> {

    /**
     * Classpath-relative root that cases() scans for case folders. It is static and not final, so
     * other code can point it at another suite before the data provider runs.
     */
    static String suite = "db/suite";

    @Resource(name = "jdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Override
    protected IDataTypeFactory getBaseDataTypeFactory() {
        return new H2DataTypeFactory();
    }

    @Override
    protected int getTimestampColumnsTolerance() {
        return 1000;
    }

    @Override
    protected Set<String> getTolerantTimestampColumns() {
        return Collections.singleton("UPDATED");
    }

    @Override
    protected Collection<String> getIgnoredForTruncateTables() {
        // COLORS is kept out of truncation between cases. That is why executeTestMethod can expect
        // exactly two colors in every case, not only the first.
        return Collections.singleton("COLORS");
    }

    @DataProvider
    public Iterator<Object[]> cases() throws Exception {
        // Case folders are picked by the test-case filter, and their start and end data sets by
        // the two file filters. Every case is bound to TestCaseDefinition.
        return createTestCases(suite, TestHelper.buildTestCasesFilter(), TestHelper.buildDataSetStartFilter(), TestHelper.buildDataSetEndFilter(),
                TestHelper.VALIDATE_QUERY, Pair.valueOf(TestCaseDefinition.class, false));
    }

    @Test(dataProvider = "cases")
    public void run(DataBaseTestDescriptor<TestCaseDefinition> descriptor) throws Exception {
        executeTest(this, descriptor);
    }

    @Override
    public void executeTestMethod(DataBaseTestDescriptor<TestCaseDefinition> descriptor) {
        // the reference data loaded at startup is kept between cases
        Assert.assertEquals(applicationContext.getBean("colorCount"), 2);
        // Both the context bean and a live count of the table must give 2, so a case that left
        // COLORS changed fails the next one.
        Assert.assertEquals(jdbcTemplate.queryForObject("select count(*) from colors", Integer.class), Integer.valueOf(2));
        File action = new File(descriptor.parametersDirectory, "action.sql");
        // A case without action.sql still runs the two checks above and its data-set comparison,
        // but executes no SQL of its own.
        if (action.exists()) SqlScriptExecutor.executeSqlScript(new SqlScriptDescriptor(new FileSystemResource(action)), jdbcTemplate);
    }
}
