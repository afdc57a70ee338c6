/*
 * Runs the PeopleSuite data-driven test class through the TestNG API against two suite
 * directories, then checks which cases passed, failed or were skipped. Each test sets
 * PeopleSuite.suite before running. A plain TestListenerAdapter collects the outcomes, and cases
 * maps each result to the case name of its descriptor parameter.
 */
package ru.torrario.util.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

import ru.torrario.util.test.exception.ComplexAssertionError;

public class DataBaseContextTestsTest {

    static TestListenerAdapter run(Class<?> testClass) {
        TestNG testng = new TestNG();
        testng.setTestClasses(new Class[]{testClass});
        // Turning off the default listeners and setting verbosity to 0 keep the nested run from
        // writing reports and console output.
        testng.setUseDefaultListeners(false);
        testng.setVerbose(0);
        TestListenerAdapter results = new TestListenerAdapter();
        testng.addListener(results);
        testng.run();
        return results;
    }

    static List<String> cases(Collection<ITestResult> results) {
        // Relies on each result's first parameter being an ITestDescriptor, as it is for the
        // data-provider method; sorting makes the comparison independent of run order.
        return results.stream().map(r -> ((ITestDescriptor) r.getParameters()[0]).getCaseName()).sorted().collect(Collectors.toList());
    }

    @Test
    public void runsTheCasesOfASuite() {
        PeopleSuite.suite = "db/suite";
        TestListenerAdapter results = run(PeopleSuite.class);
        // Printing the stack traces of any failures first makes the assertions below easier to
        // diagnose.
        results.getFailedTests().forEach(r -> r.getThrowable().printStackTrace());
        assertEquals(cases(results.getPassedTests()), List.of("testCsv", "testExpectedError", "testXls", "testXml"));
        assertEquals(cases(results.getFailedTests()), List.of());
        assertEquals(cases(results.getSkippedTests()), List.of("testSkipped"));
        // The skip reason appears in the message of the skipped result's throwable, in the form
        // "Case '<name>' skipped: <reason>".
        assertEquals(results.getSkippedTests().get(0).getThrowable().getMessage(), "Case 'testSkipped' skipped: waiting for data");
    }

    @Test
    public void differingDataFailsNamingTheTableAndKeepsArtifacts() {
        PeopleSuite.suite = "db/failing suite";
        TestListenerAdapter results = run(PeopleSuite.class);
        assertEquals(cases(results.getFailedTests()), List.of("testWrong"));
        Throwable error = results.getFailedTests().get(0).getThrowable();
        assertTrue(error instanceof ComplexAssertionError, String.valueOf(error));
        assertTrue(error.getMessage().contains("Table 'PEOPLE'") && error.getMessage().contains("expected: <bob> but was: <ann>"), error.getMessage());
        // Artifacts stay under the system temp directory in <suite class>/<case>, with an actual
        // and an expected CSV for each table.
        File artifacts = new File(FileUtils.getTempDirectory(), "PeopleSuite/testWrong");
        assertTrue(new File(artifacts, "actual/PEOPLE.csv").isFile());
        assertTrue(new File(artifacts, "expected/PEOPLE.csv").isFile());
    }
}
