/*
 * Runs one REST test case from files. request.json is POSTed as UTF-8 JSON, and the reply is
 * compared with response.json, or with error.json when the server answers with an HTTP error
 * status. Both sides are written to an artifacts directory before any assertion, so a failing case
 * leaves files to inspect. An optional HttpRequestAuthorizer adds authorization headers, and
 * extractMethodName splits case names of the form "method/case".
 */
package ru.torrario.util.test.support;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;

import ru.torrario.util.spring.Assert;
import ru.torrario.util.test.database.DataBaseTestDescriptor;

public abstract class RestHelper {

    private static final MediaType JSON_UTF_MEDIA_TYPE = MediaType.valueOf("application/json;charset=UTF-8");

    protected RestHelper() {}

    /**
     * Takes the text before the first slash or backslash: "getUser/test_ok" gives "getUser". A
     * name with no separator, or one starting with it, fails the assertion.
     */
    public static String extractMethodName(String compositeCaseName) {
        int slashIdx = StringUtils.indexOfAny(compositeCaseName, new char[]{'\\', '/'});
        Assert.isTrue(slashIdx > 0, String.format("Can't determine WebService method for case '%s'. Expected case name format: 'methodName/test_case_name'.", compositeCaseName));
        return compositeCaseName.substring(0, slashIdx);
    }

    /**
     * error.json present means an error is expected, so a successful reply fails the assertNull.
     * With neither response.json nor error.json, or with a blank response.json, any successful
     * reply passes. NON_EXTENSIBLE lets array order differ but rejects extra fields in the actual
     * JSON.
     */
    public static void executeRestTestRequest(RestOperations executor, File artifactsDir, String url, DataBaseTestDescriptor<?> descriptor, HttpRequestAuthorizer authorizer)
            throws IOException, JSONException {

        // request.json is required (assertReadable throws without it); response.json and
        // error.json are optional and read as null when absent.
        String request = getRequest(descriptor);
        String expected = getResponse(descriptor);
        String expectedError = getError(descriptor);

        try {
            HttpEntity<String> httpRequest = createJsonEntity(removeBom(request), authorizer);
            // The body is read as bytes and decoded as UTF-8 here, so the converter's default
            // charset does not matter.
            // An empty body reads as an empty answer.
            String actual = new String(Objects.requireNonNullElse(executor.postForObject(url, httpRequest, byte[].class), new byte[0]), Charsets.UTF_8);
            // Written before the assertions so the files exist even when one fails. A null
            // expected body is skipped by writeArtifact.
            writeArtifact(artifactsDir, expected, "expected.json");
            writeArtifact(artifactsDir, actual, "actual.json");

            org.testng.Assert.assertNull(expectedError, "Error expected but request was successfully processed");
            if (!StringUtils.isBlank(expected))
                JSONAssert.assertEquals(removeBom(expected), removeBom(actual), JSONCompareMode.NON_EXTENSIBLE);

        } catch (HttpStatusCodeException webEx) {
            // Only an HTTP error status ends up here; other failures, such as connection errors,
            // propagate unchanged.
            String actualError = webEx.getResponseBodyAsString();
            writeArtifact(artifactsDir, expectedError, "expectedError.json");
            writeArtifact(artifactsDir, actualError, "actualError.json");
            // Without error.json an error reply is unexpected, so the case name and server message
            // are reported instead of comparing bodies.
            if (expectedError == null) {
                String message = String.format("Ожидалось успешное выполнение запроса, но запрос '%s' вернулся с ошибкой: %s", descriptor.getCaseName(), webEx.getMessage());
                throw new IllegalStateException(message, webEx);
            }

            JSONAssert.assertEquals(removeBom(expectedError), removeBom(actualError), JSONCompareMode.NON_EXTENSIBLE);
        }
    }

    /**
     * Sets the JSON UTF-8 content type and UTF-8 Accept-Charset first. The authorizer runs last
     * and so sees, and may change, these headers.
     */
    private static HttpEntity<String> createJsonEntity(String body, HttpRequestAuthorizer authorizer) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(JSON_UTF_MEDIA_TYPE);
        headers.setAcceptCharset(ImmutableList.of(Charsets.UTF_8));
        if (authorizer != null) authorizer.installAuthorization(headers);
        return new HttpEntity<String>(body, headers);
    }

    private static String getRequest(DataBaseTestDescriptor<?> testDescriptor) throws IOException {
        return readFile(new File(testDescriptor.parametersDirectory, "request.json"));
    }

    private static String getResponse(DataBaseTestDescriptor<?> testDescriptor) throws IOException {
        File responseFile = new File(testDescriptor.parametersDirectory, "response.json");
        return responseFile.exists() ? readFile(responseFile) : null;
    }

    private static String getError(DataBaseTestDescriptor<?> testDescriptor) throws IOException {
        File errorFile = new File(testDescriptor.parametersDirectory, "error.json");
        return errorFile.exists() ? readFile(errorFile) : null;
    }

    private static String readFile(File file) throws IOException {
        assertReadable(file);
        return FileUtils.readFileToString(file, Charsets.UTF_8);
    }

    private static void assertReadable(File request) {
        Assert.isTrue(request.exists() && request.canRead(), "Can not read file " + request.getAbsolutePath());
    }

    /**
     * Removes every U+FEFF character, not only a leading one, so a BOM saved in a file does not
     * end up in the sent or compared text.
     */
    private static String removeBom(String input) {
        return input != null ? input.replace("\ufeff", "") : null;
    }

    /**
     * Does nothing without a directory or with null content; an existing file of that name is
     * overwritten.
     */
    private static void writeArtifact(File artifactsDirectory, String artifactContent, String artifactFileName) throws IOException {
        if (artifactsDirectory != null && artifactContent != null)
            FileUtils.write(new File(artifactsDirectory, artifactFileName), artifactContent, Charsets.UTF_8);
    }

    /**
     * Receives the headers of each request before the entity is built and adds whatever
     * authorization the server needs.
     */
    public interface HttpRequestAuthorizer {
        void installAuthorization(HttpHeaders httpHeaders);
    }
}
