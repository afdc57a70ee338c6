/*
 * Runs IntegrationSuite and FailingIntegrationSuite through the TestNG API while a local stub of
 * the issue tracker records posted comments. The tests check the order of the session and job
 * hooks and the comments that JiraTestExecutionListener sends. The jira.* properties route the
 * reports to the stub, and jira.url is cleared in finally so later runs in the same JVM report
 * nothing.
 */
package ru.torrario.util.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

import ru.torrario.stubs.jira.JiraStub;

public class IntegrationContextTestsTest {

    /**
     * Sets the four properties the listener reads for each report.
     */
    private static void reportTo(JiraStub jira, String issue) {
        System.setProperty("jira.url", jira.url());
        System.setProperty("jira.issue", issue);
        System.setProperty("jira.user", "bot");
        System.setProperty("jira.password", "secret");
    }

    @Test
    public void runsJobsOfEachCaseAndReportsToJira() throws Exception {
        try (JiraStub jira = new JiraStub("bot", "secret", List.of("QA-1"))) {
            reportTo(jira, "QA-1");
            // EVENTS is static and shared between runs, so it is cleared before the run it checks.
            IntegrationSuite.EVENTS.clear();
            TestListenerAdapter results;
            try {
                results = DataBaseContextTestsTest.run(IntegrationSuite.class);
            } finally {
                System.clearProperty("jira.url");
            }
            results.getFailedTests().forEach(r -> r.getThrowable().printStackTrace());
            List<String> passed = results.getPassedTests().stream().map(ITestResult::getName).sorted().collect(Collectors.toList());
            assertEquals(passed, List.of("testProcedure", "testScript"));
            // Each case runs its session creation, the before hook, the jobs, the after hook and
            // then disposal. The persons count rising from 1 to 2 between the hooks shows the jobs
            // ran in between.
            assertEquals(IntegrationSuite.EVENTS, List.of("session testProcedure", "before 1", "after 2", "dispose testProcedure",
                    "session testScript", "before 1", "after 2", "dispose testScript"));
            // One comment per passed case, each as "<case>: SUCCESS".
            assertEquals(jira.comments(), List.of(Map.entry("QA-1", "testProcedure: SUCCESS"), Map.entry("QA-1", "testScript: SUCCESS")));

            // This run comes after jira.url was cleared, so the listener returns before sending
            // anything.
            results = DataBaseContextTestsTest.run(IntegrationSuite.class);
            assertEquals(results.getPassedTests().size(), 2);
            assertEquals(jira.comments().size(), 2, "nothing is reported without jira.url");
        }
    }

    @Test
    public void failedCaseIsReportedWithItsMessage() throws Exception {
        try (JiraStub jira = new JiraStub("bot", "secret", List.of("QA-2"))) {
            reportTo(jira, "QA-2");
            try {
                DataBaseContextTestsTest.run(FailingIntegrationSuite.class);
            } finally {
                System.clearProperty("jira.url");
            }
            // One comment per case. The broken after hook makes testScript fail, and its report
            // carries the failure message.
            assertEquals(jira.comments().size(), 2);
            assertTrue(jira.comments().get(1).getValue().startsWith("testScript: FAILURE: Case 'testScript' failed"), jira.comments().get(1).getValue());
        }
    }
}
