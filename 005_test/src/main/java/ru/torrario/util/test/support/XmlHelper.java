/*
 * Test support that compares actual XML text with an expected XML file using XMLUnit, and fails a
 * TestNG assertion with a readable list of differences. A caller builds an XmlComparator through
 * xmlComparator, optionally sets an XSLT file, its parameters and a failure message, then calls
 * compare. compare writes artifact copies, optionally transforms both sides with the same
 * stylesheet, and passes them to assertXML. assertXML filters each XMLUnit difference through the
 * SkipRules set, so namespace-prefix changes and placeholder dates or timestamps do not count as
 * mismatches.
 */
package ru.torrario.util.test.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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

import ru.torrario.util.core.date.DateUtil;
import ru.torrario.util.test.DataBaseContextTests;
import ru.torrario.util.xml.XMLUtils;

public abstract class XmlHelper {

    private static final Logger LOG = LoggerFactory.getLogger(XmlHelper.class);
    /**
     * Each set gets its own EnumSet.allOf copy, so removing the regexp rule from
     * RULES_WITHOUT_REGEXP in the static block leaves ALL_RULES with every rule.
     */
    private static final Set<? extends SkipRule> ALL_RULES = EnumSet.allOf(SkipRules.class);
    private static final Set<? extends SkipRule> RULES_WITHOUT_REGEXP = EnumSet.allOf(SkipRules.class);

    static {
        // These XMLUnit settings are global and static, so they also affect any other XMLUnit
        // comparison in the same JVM once this class is loaded.
        XMLUnit.setIgnoreWhitespace(true);
        XMLUnit.setIgnoreAttributeOrder(true);
        RULES_WITHOUT_REGEXP.remove(SkipRules.IGNORE_WHEN_REGEXP_MATCHES);
    }

    protected XmlHelper() {

    }

    public static XmlComparator xmlComparator(String actualResult, File expectedResultFile, File artifactsDirectory) {
        return new XmlComparator(actualResult, expectedResultFile, artifactsDirectory);
    }

    /**
     * Writes nothing when artifactsDirectory is null, so artifacts are optional; an existing file
     * with the same name is overwritten, and content is written as UTF-8.
     */
    public static void writeXMLArtifact(File artifactsDirectory, String artifactContent, String artifactFileName) throws IOException {
        if (artifactsDirectory != null) {
            try (FileOutputStream output = new FileOutputStream( new File(artifactsDirectory, artifactFileName) )) {
                IOUtils.write(artifactContent, output, "UTF-8");
            }
        }
    }

    public static void assertXML(String actualResult, String expectedResult, boolean regexpCompareMode, String errorMessage) throws SAXException, IOException {

        // The expected text is the XMLUnit control side and the actual text is the test side; skip
        // rules read the two values in that order.
        Document control = XMLUnit.buildControlDocument(expectedResult);
        Document test = XMLUnit.buildTestDocument(actualResult);

        Diff diff = XMLUnit.compareXML(control, test);

        // Regexp matching is opt-in: with false, expected text values are compared literally
        // except for the namespace and date-placeholder rules.
        final Set<? extends SkipRule> skipRules = regexpCompareMode ? ALL_RULES : RULES_WITHOUT_REGEXP;

        diff.overrideDifferenceListener(new DifferenceListener() {

            public int differenceFound(Difference difference) {
                for (SkipRule rule : skipRules) {
                    if (rule.ignore(difference)) {
                        // Any single matching rule is enough to treat the difference as identical;
                        // only differences no rule matches make the comparison fail.
                        return RETURN_IGNORE_DIFFERENCE_NODES_IDENTICAL;
                    }
                }
                return RETURN_ACCEPT_DIFFERENCE;
            }

            public void skippedComparison(Node control, Node test) {
            }
        });

        // DetailedDiff collects every remaining difference, so the failure message lists all
        // mismatches rather than only the first.
        DetailedDiff detailedDiff = new DetailedDiff(diff);
        if (!detailedDiff.identical()) {
            StringBuffer sb = new StringBuffer();
            detailedDiff.appendMessage(sb);
            beautifyXmlDiff(sb);

            Assert.fail( String.format("%s: %n%s", errorMessage, sb.toString() ) );
        }
    }

    /**
     * Turns each blank-line pair into a space plus newline to compact the message. Searching again
     * from the replaced index collapses longer runs: "a\n\n\nb" becomes "a \n\nb", then "a  \nb".
     * A pair at index 0 is not replaced because the loop requires an index above 0.
     */
    private static void beautifyXmlDiff(StringBuffer sb) {
        int doubleCrIdx = sb.indexOf("\n\n");
        while (doubleCrIdx > 0) {
            sb.replace(doubleCrIdx, doubleCrIdx + 2, " \n");
            doubleCrIdx = sb.indexOf("\n\n", doubleCrIdx);
        }
    }

    /**
     * Проверяет соответствует указанный таймстамп текущему времени (с точностью до 1 часа)
     *
     * @param value таймстамп
     * @return {@code true}, если таймстамп соответствует текущему времени
     */
    private static boolean isNowTimestamp(String value) {
        try {
            Date parsed = DateUtil.parseDateTime(value);
            Date now = new Date();
            // The absolute difference accepts timestamps up to one hour in the past or in the
            // future.
            long delta = Math.abs(parsed.getTime() - now.getTime());
            return delta <= TimeUnit.HOURS.toMillis(1);
        } catch (ParseException parseException) {
            return false;
        }
    }

    /**
     * Проверяет соответствует указанная дата текущему дню (последним суткам)
     *
     * @param value дата
     * @return {@code true}, если дата попадает в последние сутки
     */
    private static boolean isNowDate(String value) {
        try {
            Date parsed = DateUtil.parseDate(value);
            Calendar now = new GregorianCalendar();

            Date end = now.getTime();
            now.add(Calendar.DAY_OF_MONTH, -1);
            Date start = now.getTime();

            // The parsed date must be strictly later than exactly 24 hours ago and not later than
            // now.
            return start.before(parsed) && (end.equals(parsed) || end.after(parsed));
        } catch (ParseException parseException) {
            return false;
        }
    }

    public static class XmlComparator {

        private final String actualResult;
        private final File expectedResultFile;
        private final File artifactsDirectory;

        /**
         * Optional settings filled in by the fluent setters below before compare is called; each
         * setter returns this so calls can be chained.
         */
        private File xsltFile;
        private Map<String, String> xsltParams;
        private String failMessage;

        /**
         * When the expected file is missing, only the actual artifact is written and the method
         * returns without asserting, so the test does not fail on that comparison.
         */
        public void compare() throws AssertionError, Exception {
            String resultName = expectedResultFile.getName();
            if (failMessage == null) {
                failMessage = String.format("Expected result file '%s' differ from actual", expectedResultFile.getName());
            }
            writeXMLArtifact(artifactsDirectory, actualResult, "actual_" + resultName);
            if (expectedResultFile.exists()) {
                String expectedResult = XMLUtils.extractContent(new StreamSource(expectedResultFile));
                writeXMLArtifact(artifactsDirectory, expectedResult, "expected_" + resultName);

                String actualData = actualResult;
                String expectedData = expectedResult;
                // A set but nonexistent XSLT file is ignored silently and the untransformed texts
                // are compared.
                if (xsltFile != null && xsltFile.exists()) {
                    // One transformer with the same parameters is applied to both sides, so any
                    // normalisation the stylesheet does affects actual and expected alike.
                    Transformer transformer = XMLUtils.getFactory().newTransformer(new StreamSource(xsltFile));
                    if (xsltParams != null) {
                        for (Map.Entry<String, String> param : xsltParams.entrySet()) {
                            transformer.setParameter(param.getKey(), param.getValue());
                        }
                    }
                    actualData = XMLUtils.transform(transformer, actualResult);
                    expectedData = XMLUtils.transform(transformer, expectedResult);
                    writeXMLArtifact(artifactsDirectory, actualData, "actual_transformed_" + resultName);
                    writeXMLArtifact(artifactsDirectory, expectedData, "expected_transformed_" + resultName);
                }

                try {
                    // compare always passes false, so IGNORE_WHEN_REGEXP_MATCHES is never applied
                    // on this path.
                    assertXML(actualData, expectedData, false, failMessage);
                } catch (Throwable ex) {
                    // Both compared texts are logged before the assertion error is rethrown, so
                    // the transformed data is visible even without an artifacts directory.
                    LOG.info(failMessage);
                    LOG.info(String.format("Actual result: %n%s", actualData));
                    LOG.info(String.format("Expected result: %n%s", expectedData));
                    throw ex;
                }
            } else {
                LOG.info("No response file found. Result comparing skipped.");
            }
        }

        public XmlComparator xsltFile(File xsltFile) {
            this.xsltFile = xsltFile;
            return this;
        }

        public XmlComparator xsltParams(Map<String, String> xsltParams) {
            this.xsltParams = xsltParams;
            return this;
        }

        public XmlComparator failMessage(String failMessage) {
            this.failMessage = failMessage;
            return this;
        }

        private XmlComparator(String actualResult, File expectedResultFile, File artifactsDirectory) {
            this.actualResult = actualResult;
            this.expectedResultFile = expectedResultFile;
            this.artifactsDirectory = artifactsDirectory;
        }

    }

    private interface SkipRule {

        /**
         * Returns true when the given XMLUnit difference should be treated as no difference at
         * all.
         */
        boolean ignore(Difference difference);

    }

    private enum SkipRules implements SkipRule {

        IGNORE_NAMESPACE {
            public boolean ignore(Difference difference) {
                // Only namespace prefix differences are ignored.
                return DifferenceConstants.NAMESPACE_PREFIX_ID == difference.getId();
            }
        }, IGNORE_WHEN_REGEXP_MATCHES {
            public boolean ignore(Difference difference) {

                if (DifferenceConstants.TEXT_VALUE_ID == difference.getId()) {
                    String expected = difference.getControlNodeDetail().getValue();
                    String actual = difference.getTestNodeDetail().getValue();

                    // The expected text value becomes a case-insensitive, dot-matches-newline
                    // pattern that the whole actual value must match. Only parentheses are
                    // escaped, so they match literally while other regex symbols stay active. For
                    // example, expected "id-\d+ (new)" matches actual "ID-42 (new)".
                    String expectedPattern = "(?is)" + expected.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
                    if (actual.matches(expectedPattern)) {
                        return true;
                    }
                }

                return false;
            }
        }, IGNORE_WHEN_DATE_PATTERN_MATCHES {
            public boolean ignore(Difference difference) {
                if (DifferenceConstants.TEXT_VALUE_ID == difference.getId()) {
                    String expected = difference.getControlNodeDetail().getValue();
                    String actual = difference.getTestNodeDetail().getValue();

                    // An expected value listed in the placeholder sets stands for the current
                    // moment: timestamp placeholders accept any parseable value within an hour of
                    // now, and date placeholders accept any date in the last 24 hours. Unparseable
                    // actual values are not ignored.
                    if (DataBaseContextTests.PLACEHOLDERS_TIMESTAMP.contains(expected)) {
                        return expected != null && isNowTimestamp(actual);
                    } else if (DataBaseContextTests.PLACEHOLDERS_DATE.contains(expected)) {
                        return expected != null && isNowDate(actual);
                    }
                }

                return false;
            }
        };
    }
}
