/*
 * Compares XML produced by a test with an expected file using XMLUnit and fails the TestNG test on
 * any difference the listener does not ignore. compareXmlResult saves actual and expected copies
 * as artifacts, optionally runs both through one XSLT found for the test case, then hands them to
 * assertXML. assertXML parses expected as the control document and actual as the test document,
 * and in regexp mode treats expected text values as patterns.
 */
package ru.torrario.util.test.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceConstants;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.XMLUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.TestHelper;
import ru.torrario.util.xml.XMLUtils;

public class XmlHelper {

    private static final Logger LOG = LoggerFactory.getLogger(XmlHelper.class);

    private XmlHelper() {
    }

    public static void compareXmlResult(DataBaseTestDescriptor testCase, String actualResult, File expectedResultFile, String xsltName, File artifactsDirectory) throws Exception {
        final String resultName = expectedResultFile.getName();
        // Written before the existence assertion so the actual output is kept on disk even when
        // the expected file is missing.
        writeXMLArtifact(artifactsDirectory, actualResult, "actual_" + resultName);

        Assert.assertTrue(expectedResultFile.exists(), String.format("Expected file '%s' not found but was result:%n%s", expectedResultFile.getName(), actualResult));
        String expectedResult = XMLUtils.extractContent(new StreamSource(expectedResultFile));
        writeXMLArtifact(artifactsDirectory, expectedResult, "expected_" + resultName);

        // The same transformer is applied to both sides, so any normalisation is symmetric; when
        // no stylesheet is found, the raw strings are compared.
        File xsltFile = TestHelper.findCommonTestFile(testCase.parametersDirectory, xsltName);
        if (xsltFile != null && xsltFile.exists()) {
            final Transformer transformer = XMLUtils.getFactory().newTransformer(new StreamSource(xsltFile));
            actualResult = XMLUtils.transform(transformer, actualResult);
            expectedResult = XMLUtils.transform(transformer, expectedResult);
            writeXMLArtifact(artifactsDirectory, actualResult, "actual_transformed_" + resultName);
            writeXMLArtifact(artifactsDirectory, expectedResult, "expected_transformed_" + resultName);
        }

        LOG.info(String.format("Actual result: %n%s", actualResult));
        LOG.info(String.format("Expected result: %n%s", expectedResult));
        // Regexp mode is off here, so only namespace prefix differences are tolerated.
        assertXML(actualResult, expectedResult, false, String.format("Expected result file '%s' differ from actual", resultName));
    }

    public static void writeXMLArtifact(File artifactsDirectory, String artifactContent, String artifactFileName) throws IOException {
        // A null directory turns artifact writing off without any error.
        if (artifactsDirectory != null) {
            // An existing file with the same name is overwritten.
            try (FileOutputStream output = new FileOutputStream(new File(artifactsDirectory, artifactFileName))) {
                IOUtils.write(artifactContent, output, "UTF-8");
            }
        }
    }

    public static void assertXML(String actualResult, String expectedResult, boolean regexpCompareMode, String errorMessage) throws SAXException, IOException {
        // Expected is the control, so in the listener the control node detail holds the expected
        // value.
        Document control = XMLUnit.buildControlDocument(expectedResult);
        Document test = XMLUnit.buildTestDocument(actualResult);

        Diff diff = XMLUnit.compareXML(control, test);
        diff.overrideDifferenceListener(new DifferenceListener() {
            @Override
            public int differenceFound(Difference difference) {
                // Namespace prefix differences are ignored in every mode.
                if (DifferenceConstants.NAMESPACE_PREFIX_ID == difference.getId()) {
                    return RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
                }
                // in regexp mode the expected text is used as a pattern for the actual text
                if (DifferenceConstants.TEXT_VALUE_ID == difference.getId() && regexpCompareMode) {
                    final String expected = difference.getControlNodeDetail().getValue();
                    final String actual = difference.getTestNodeDetail().getValue();
                    // Only parentheses are escaped, so other metacharacters such as ".*" still act
                    // as regex; the flags make matching case-insensitive and let "." span
                    // newlines. For example, "Error (code 5).*" becomes "(?is)Error \(code 5\).*"
                    // and matches "error (code 5) at row 3", since matches() needs the whole text
                    // to fit.
                    final String expectedPattern = "(?is)" + expected.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
                    return actual.matches(expectedPattern) ? RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL : RETURN_ACCEPT_DIFFERENCE;
                }
                return RETURN_ACCEPT_DIFFERENCE;
            }

            @Override
            public void skippedComparison(Node controlNode, Node testNode) {
            }
        });
        // DetailedDiff collects every difference rather than stopping at the first, so the failure
        // message lists them all.
        DetailedDiff detailedDiff = new DetailedDiff(diff);
        // identical() fails on any difference not ignored above, including ones XMLUnit counts as
        // merely similar.
        if (!detailedDiff.identical()) {
            StringBuffer sb = new StringBuffer();
            detailedDiff.appendMessage(sb);
            Assert.fail(String.format("%s: %n%s", errorMessage, sb.toString()));
        }
    }
}
