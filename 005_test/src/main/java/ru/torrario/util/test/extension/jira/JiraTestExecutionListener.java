/*
 * Turns each TestNG success, failure or skip callback into one HTTP POST that adds a comment to an
 * issue. The three callbacks only choose the status word. report builds the text, sends it as
 * JSON, and logs rather than throws when the answer is not 201 Created or the request fails.
 * Settings are read from system properties on every call, so they can be changed or cleared
 * between runs.
 */
package ru.torrario.util.test.extension.jira;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;

import ru.torrario.util.test.ITestDescriptor;
import ru.torrario.util.test.support.TestHelper;

/**
 * Reports each finished case to a Jira issue as a comment "case: SUCCESS|FAILURE|SKIP[: message]"
 * through Jira's REST API. The system properties jira.url, jira.issue, jira.user and jira.password
 * say where; with jira.url unset nothing is reported.
 */
public class JiraTestExecutionListener extends TestListenerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(JiraTestExecutionListener.class);

    private void report(ITestResult testResult, String status) {
        String jiraUrl = System.getProperty("jira.url");
        // Checked before any other work, so with jira.url cleared the listener sends nothing.
        if (jiraUrl == null) return;

        ITestDescriptor testDescriptor = TestHelper.extractTestDescriptor(testResult);
        // When TestHelper finds a descriptor, its case name is used instead of the TestNG method
        // name, so a case testXml run by method run is reported as "testXml: SUCCESS".
        StringBuilder comment = new StringBuilder(testDescriptor != null ? testDescriptor.getCaseName() : testResult.getName())
                .append(": ").append(status);
        // A result that carries a throwable gets ": " plus its message appended; a null message
        // appends the text "null".
        if (testResult.getThrowable() != null) comment.append(": ").append(testResult.getThrowable().getMessage());

        try {
            // The issue key from jira.issue goes into the path of the comment endpoint of version
            // 2 of the REST API.
            HttpURLConnection connection = (HttpURLConnection) new URL(jiraUrl + "/rest/api/2/issue/" + System.getProperty("jira.issue") + "/comment").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String credentials = System.getProperty("jira.user") + ":" + System.getProperty("jira.password");
            // Basic authentication: "user:password" is encoded as UTF-8 and then as Base64.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                // The body is a JSON object with a single field, body, holding the comment text.
                new ObjectMapper().writeValue(out, Collections.singletonMap("body", comment.toString()));
            }
            // Reading the response code completes the exchange. Only 201 Created counts as
            // success; any other code is logged together with the comment.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_CREATED) LOG.warn("Jira answered {} to the comment '{}'", code, comment);
            connection.disconnect();
        } catch (Exception ex) {
            // A report that cannot be sent never fails the test run.
            LOG.warn("Cannot report '{}' to Jira: {}", comment, ex.getMessage());
        }
    }

    @Override
    public void onTestSuccess(ITestResult tr) {
        report(tr, "SUCCESS");
    }

    @Override
    public void onTestFailure(ITestResult tr) {
        report(tr, "FAILURE");
    }

    @Override
    public void onTestSkipped(ITestResult tr) {
        report(tr, "SKIP");
    }
}
