/*
 * Holds everything known about one database-driven test case and reports it through
 * ITestDescriptor. Three factory methods build the three shapes a case can take. A failed case
 * carries only its name, parameters directory and error. A skipped case carries its name, reason
 * and parameters directory. A regular case carries the case path, artifacts directory, initial and
 * expected dbunit data sets, validation queries and a case-specific definition. Fields a shape
 * does not use stay null, so callers check isSkipped and hasUnexpectedError before reading the
 * data-set fields.
 */
package ru.torrario.util.test.database;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dbunit.dataset.IDataSet;

import ru.torrario.util.test.ITestDescriptor;
import ru.torrario.util.test.compare.IValueComparator;
import ru.torrario.util.test.definition.TestCaseDefinition;

public class DataBaseTestDescriptor<TSD extends TestCaseDefinition> implements ITestDescriptor {

    private final String caseName;
    private final String casePath;
    private final String skipReason;
    /**
     * Non-null only for descriptors made by forFailed with a non-null error; hasUnexpectedError is
     * derived from it.
     */
    public  final Exception unexpectedError;
    public  final File parametersDirectory;
    public  final File artifactsDirectory;
    /**
     * initialDataSet and expectedDataSet are not final, so the data sets given to forRegular can
     * be replaced after construction; the getters return whatever is current.
     */
    public  IDataSet initialDataSet;
    public  IDataSet expectedDataSet;
    public  final Properties validateQueries;
    /**
     * Starts empty for every descriptor, including failed and skipped ones, and no factory fills
     * it; the getter returns this same mutable map, so entries are added through it.
     */
    public  final Map<Integer, IValueComparator> valueComparators = new HashMap<Integer, IValueComparator>();
    public  final TSD testCaseDefinition;

    /**
     * skipReason stays null, so isSkipped is false for a failed case even though it carries no
     * data sets.
     */
    public static <TSD extends TestCaseDefinition> DataBaseTestDescriptor<TSD> forFailed(String caseName, File parametersDirectory, Exception error) {
        return new DataBaseTestDescriptor<TSD>(caseName, null, null, parametersDirectory, null, null, null, null, error, null);
    }

    public static <TSD extends TestCaseDefinition> DataBaseTestDescriptor<TSD> forSkipped(String caseName, String skipReason, File parametersDirectory) {
        // A null skipReason here produces a descriptor whose isSkipped returns false.
        return new DataBaseTestDescriptor<TSD>(caseName, null, skipReason, parametersDirectory, null, null, null, null, null, null);
    }

    public static <TSD extends TestCaseDefinition> DataBaseTestDescriptor<TSD> forRegular(String caseName, String casePath, File parametersDirectory, File artifactsDirectory, IDataSet initialDataSet, IDataSet expectedDataSet, Properties validateQueries, TSD testSpecificDescriptor) {
        return new DataBaseTestDescriptor<TSD>(caseName, casePath, null, parametersDirectory, artifactsDirectory, initialDataSet, expectedDataSet, validateQueries, null, testSpecificDescriptor);
    }

    protected DataBaseTestDescriptor(String caseName, String casePath, String skipReason,
                                     File parametersDirectory, File artifactsDirectory, IDataSet initialDataSet,
                                     IDataSet expectedDataSet, Properties validateQueries, Exception unexpectedError,
                                     TSD testCaseDefinition) {
        this.caseName = caseName;
        this.casePath = casePath;
        this.skipReason = skipReason;
        this.parametersDirectory = parametersDirectory;
        this.initialDataSet = initialDataSet;
        this.expectedDataSet = expectedDataSet;
        this.validateQueries = validateQueries;
        this.unexpectedError = unexpectedError;
        this.testCaseDefinition = testCaseDefinition;
        this.artifactsDirectory = artifactsDirectory;
    }

    @Override
    public String getCaseName() {
        return caseName;
    }

    @Override
    public boolean isSkipped() {
        return (this.skipReason != null);
    }

    @Override
    public String getSkipReason() {
        return skipReason;
    }

    public boolean hasUnexpectedError() {
        return (this.unexpectedError != null);
    }

    @Override
    public String toString() {
        return caseName;
    }

    public String getCasePath() {
        return casePath;
    }

    public Exception getUnexpectedError() {
        return unexpectedError;
    }

    public File getParametersDirectory() {
        return parametersDirectory;
    }

    public File getArtifactsDirectory() {
        return artifactsDirectory;
    }

    public IDataSet getInitialDataSet() {
        return initialDataSet;
    }

    public IDataSet getExpectedDataSet() {
        return expectedDataSet;
    }

    public Properties getValidateQueries() {
        return validateQueries;
    }

    public Map<Integer, IValueComparator> getValueComparators() {
        return valueComparators;
    }

    public TSD getTestCaseDefinition() {
        return testCaseDefinition;
    }
}
