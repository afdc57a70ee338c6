/*
 * Base for Spring/TestNG database tests driven by case directories on the classpath.
 * createTestCases walks a suite folder, merges suite-wide and per-case DbUnit input files, loads
 * expected files and validation queries, and wraps each case in a DataBaseTestDescriptor,
 * including cases that are skipped or failed to build. executeTest takes one descriptor and runs
 * these steps in order: clear tables in one transaction, fill the initial data set with
 * CLEAN_INSERT in another, run the callback and the ordered extension beans, then read each
 * expected table back through its validation query and compare it cell by cell. All failures are
 * gathered into one ComplexAssertionError. The SOAP helpers pair request files with expected
 * response or error files by file-name prefix. The transaction manager, the comparator maps and
 * the lazily cached extension list are shared by every case run on an instance.
 */
package ru.torrario.util.test;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.PathFileComparator;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.DatabaseSequenceFilter;
import org.dbunit.database.DefaultMetadataHandler;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.database.IMetadataHandler;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.CompositeDataSet;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.IRowValueProvider;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.RowFilterTable;
import org.dbunit.dataset.SortedTable;
import org.dbunit.dataset.common.SkipCommentsDataSetWrapper;
import org.dbunit.dataset.csv.CsvDataSetWriter;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.dataset.datatype.TimestampTolerantDataTypeFactory;
import org.dbunit.dataset.datatype.TypeCastException;
import org.dbunit.dataset.filter.DefaultColumnFilter;
import org.dbunit.dataset.filter.IRowFilter;
import org.dbunit.dataset.filter.ITableFilter;
import org.dbunit.operation.DatabaseOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.OrderComparator;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.test.context.testng.AbstractTestNGSpringContextTests;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.testng.Assert;
import org.testng.SkipException;

import ru.torrario.util.core.MD5;
import ru.torrario.util.core.Pair;
import ru.torrario.util.core.StringUtil;
import ru.torrario.util.core.Three;
import ru.torrario.util.core.collection.ArrayUtil;
import ru.torrario.util.core.date.DateUtil;
import ru.torrario.util.io.IOUtils;
import ru.torrario.util.test.compare.BlobValueComparator;
import ru.torrario.util.test.compare.DefaultValueComparator;
import ru.torrario.util.test.compare.ICompareResult;
import ru.torrario.util.test.compare.IValueComparator;
import ru.torrario.util.test.compare.UnknownTypeComparator;
import ru.torrario.util.test.compare.VarcharValueComparator;
import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.definition.TestCaseDefinition;
import ru.torrario.util.test.exception.ComplexAssertionError;
import ru.torrario.util.test.extension.DataBaseTestExtensionExecutor;
import ru.torrario.util.test.support.DataSetHelper;
import ru.torrario.util.test.support.TestHelper;
import ru.torrario.util.test.support.XmlHelper;
import ru.torrario.util.xml.XMLUtils;

/**
 * {@linkplain DataBaseContextTests}
 * <p/>
 * Для тестирования соединения с базой использует {@link org.dbunit.database.DatabaseConnection}.
 * {@link org.dbunit.database.DatabaseConfig#PROPERTY_DATATYPE_FACTORY} и {@link org.dbunit.database.DatabaseConfig#PROPERTY_METADATA_HANDLER} могут быть сконфигурированы через
 * {@link #getDatabaseConnectionProperties} переопределением {@link #getBaseDataTypeFactory} и/или {@link #getMetadataHandler}.<br/>
 * Для заполнения базы перед тестом и проверки после теста используются дата-сеты.
 * Метод {@link #assertDataSet} верифицирует состояние базы.<br/>
 * <p/><b>
 * Реализация в {@link DataBaseContextTests} моделирует единицу теста следующим образом:
 * </b>
 * <ol>
 * <li>Если задан начальный дата-сет, БД будет заполнена данными</li>
 * <li>Будет вызван тестируемый метод</li>
 * <li>
 * После чего, если заданы ожидаемые данные, состояние таблиц БД будет сравнено с ожидаемым дата-сетом
 * </li>
 * </ol>
 *
 * @see org.dbunit.database.DatabaseConnection
 * @see org.dbunit.database.DatabaseConfig
 */
@SuppressWarnings("Duplicates")
public abstract class DataBaseContextTests extends AbstractTestNGSpringContextTests {

    /**
     * Built from getClass(), so log entries carry the concrete subclass name rather than this base
     * class.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Environment key for the root artifacts folder; when the property is absent, the JVM temp
     * directory path is used instead.
     */
    private static final String ARTIFACTS_DIRECTORY_LOCATION = "test.artifacts.location";

    /**
     * Any file whose name ends with this text is a request. The text before it becomes the prefix
     * that picks the matching response and error-detail files, so "02_request.xml" pairs with
     * "02_response.xml".
     */
    public static final String REQUEST_XML = "request.xml";
    /**
     * A response file with the request's prefix means the call must succeed; if the service
     * answers with an error instead, the request fails.
     */
    public static final String RESPONSE_XML = "response.xml";
    /**
     * If a file with the request's prefix and this name exists, the call must fail, and the error
     * is compared with this file's content.
     */
    public static final String ERROR_DETAIL_XML = "errorDetail.xml";
    /**
     * Located through findCommonTestFile starting at the case directory, then handed to the XML
     * comparator.
     */
    public static final String TRANSFORM_XSLT = "transform.xslt";

    /**
     * Group 1 captures everything after "$compare_by{" up to the first "}", because the lookahead
     * stops the dot at a brace. "select * from T $compare_by{ID, NAME}" yields "ID, NAME".
     */
    private static final Pattern PATTERN_BY_COMPARE = Pattern.compile("\\$compare_by\\{(((?!}).)*)}");
    /**
     * Same shape for "$join_by{...}": "$join_by{ID}" yields group 1 "ID".
     */
    private static final Pattern PATTERN_BY_JOIN = Pattern.compile("\\$join_by\\{(((?!}).)*)}");

    /**
     * Replaced inside a validation query by the expected table's column names joined with commas,
     * so "select ${expected_columns} from T" becomes "select ID,NAME from T".
     */
    public static final String PLACEHOLDERS_EXPECTED_COLUMNS = "${expected_columns}";

    /**
     * Each alias maps to the same timestamp value cast from one Date, so both spellings give the
     * same instant within one data set.
     */
    public static final Set<String> PLACEHOLDERS_TIMESTAMP = ImmutableSet.of("${replacement-timestamp}", "${ts}");
    /**
     * Date counterparts of the timestamp aliases; they share one value taken from the same Date as
     * the timestamps.
     */
    public static final Set<String> PLACEHOLDERS_DATE = ImmutableSet.of("${replacement-date}", "${date}");

    /**
     * Injected by bean name. It supplies the DataSource for every connection opened here and backs
     * each TransactionTemplate built in doInTransaction.
     */
    @Resource(name = "transactionManager")
    private DataSourceTransactionManager transactionManager;
    /**
     * Null until getTestExtensions first runs; after that it holds the sorted list for the life of
     * this test instance.
     */
    private Collection<DataBaseTestExtensionExecutor> testExtensions;

    /**
     * Field initialisers of this class run before this body, so customComparators already exists
     * when the overridable installValueComparators is called. An override in a subclass, however,
     * runs before that subclass's own fields are set.
     */
    protected DataBaseContextTests() {
        installValueComparators();
    }

    /**
     * Final fallback in getComparator, used when neither the per-case map nor customComparators
     * has an entry for the column type.
     */
    protected final IValueComparator defaultComparator = new DefaultValueComparator();
    /**
     * Keyed by DbUnit DataType and consulted only after the descriptor's own map, which is keyed
     * by java.sql.Types codes.
     */
    protected final Map<DataType, IValueComparator> customComparators = new HashMap<>();

    /**
     * @return директория для хранения артифактов
     */
    private File getArtifactsDirectory() throws IOException {
        // The root comes from the environment property or the temp directory path. Each subclass
        // then gets its own subfolder named after its simple class name.
        File artifactRootDirectory = IOUtils.getFolder(applicationContext.getEnvironment().getProperty(ARTIFACTS_DIRECTORY_LOCATION, FileUtils.getTempDirectoryPath()), true);
        // Aborts with an assertion error when the folder cannot be resolved, so callers never see
        // a null root.
        Assert.assertNotNull(artifactRootDirectory, "Path to artifacts directory not properly configured");
        return new File(artifactRootDirectory, getClass().getSimpleName());
    }

    /**
     * @return директория для хранения артифактов с учетом пути к тесту
     */
    public File getTestArtifactsDirectory(String caseName) throws IOException {
        // Case names can contain slashes, for example "a/b", so the artifacts folder may be
        // several levels deep.
        File artifactsDirectory = getArtifactsDirectory();
        File testArtifactsDirectory = new File(artifactsDirectory, caseName);
        // forceMkdir creates any missing parent folders and throws IOException if the folder
        // cannot be made. Every call therefore returns an existing folder, and the CSV and XML
        // writers can rely on it.
        FileUtils.forceMkdir(testArtifactsDirectory);
        return testArtifactsDirectory;
    }

    // фабрики теста

    /** Создает параметры единицы теста */
    protected <TSD extends TestCaseDefinition> DataBaseTestDescriptor<TSD> createTestParametersDescriptor(String caseName, String casePath, File directory, Three<File[], FileFilter, FileFilter> dataSets, Collection<File> validateQueriesFiles, Pair<Class<TSD>, Boolean> testSpecificDescriptorProperties) throws Exception {
        // dataSets.first holds the suite-wide input files, second filters the case's own input
        // files, and third filters its expected files. A null data set from the helper is treated
        // as "none".
        IDataSet defaultDataSet = DataSetHelper.createDataSet(dataSets.first);

        IDataSet directoryDataSet = DataSetHelper.createDataSet(directory.listFiles(dataSets.second));
        // When both exist, CompositeDataSet with combine set to true merges tables of the same
        // name, suite rows first and case rows after. Only suite data gives the suite set, only
        // case data gives the case set, and neither leaves null, so no fill happens.
        if (defaultDataSet != null && directoryDataSet != null) {
            directoryDataSet = new CompositeDataSet(defaultDataSet, directoryDataSet, true);
        } else if (directoryDataSet == null && defaultDataSet != null) {
            directoryDataSet = defaultDataSet;
        }
        if (directoryDataSet != null) { // пропускаем закомментированные таблицы
            directoryDataSet = new SkipCommentsDataSetWrapper(directoryDataSet);
        }

        // Expected data comes only from the case directory, without suite defaults. When no file
        // matches it stays null, and executeTest then skips the database check.
        IDataSet expectedDataSet = DataSetHelper.createDataSet(directory.listFiles(dataSets.third));

        // createTestCases passes the common query files first and the case's own file last.
        Properties validateQueries = TestHelper.loadProperties(validateQueriesFiles);
        // Null when no definition class was requested, or when an optional bean was not found.
        TSD testSpecificDescriptor = getTestSpecificDescriptor(casePath, testSpecificDescriptorProperties);
        // Building the descriptor also creates the case's artifacts folder through
        // getTestArtifactsDirectory.
        DataBaseTestDescriptor<TSD> result = DataBaseTestDescriptor.forRegular(caseName, casePath, directory, getTestArtifactsDirectory(caseName), directoryDataSet, expectedDataSet, validateQueries, testSpecificDescriptor);
        // Runs after construction because the blob comparator needs the descriptor's parameter and
        // artifacts folders.
        this.installCustomComparators(result);
        return result;
    }

    /**
     * Hook called by executeTest just before the initial fill. Placeholder values such as "${ts}"
     * are therefore fixed at fill time, not when the case was discovered.
     */
    protected <TSD extends TestCaseDefinition> void tuneInitialDataSet(DataBaseTestDescriptor<TSD> descriptor) throws DataSetException {
        // заполняем placeholder'ы и доп.свойства
        descriptor.initialDataSet = DataSetHelper.fillReplacementObjects(descriptor.initialDataSet, getReplacements(descriptor.parametersDirectory));
    }

    // сравнение значений из таблиц

    protected void installValueComparators() {
        // VARCHAR and CLOB get separate instances of the same comparator class. Per-case entries
        // in the descriptor take precedence over these.
        this.customComparators.put(DataType.VARCHAR, new VarcharValueComparator());
        this.customComparators.put(DataType.CLOB, new VarcharValueComparator());
        // UNKNOWN also serves as the retry type in compareColumnValues when casting to the
        // column's own type fails.
        this.customComparators.put(DataType.UNKNOWN, new UnknownTypeComparator());
    }

    /**
     * One BlobValueComparator per case, keyed by java.sql.Types codes. These keys win over
     * customComparators in getComparator.
     */
    private void installCustomComparators(DataBaseTestDescriptor<?> descriptor) {
        // The blob transform template is searched from the case directory, so different cases can
        // use different templates.
        File templateFile = TestHelper.findCommonTestFile(descriptor.parametersDirectory, BlobValueComparator.TRANSFORM_BLOB_TEMPLATE_FILE);
        File artifactsDir = descriptor.artifactsDirectory;

        IValueComparator blobComparator = new BlobValueComparator(templateFile, artifactsDir);
        // The three binary SQL types share the same comparator instance, and therefore the same
        // template and artifacts folder.
        descriptor.valueComparators.put(Types.BLOB, blobComparator);
        descriptor.valueComparators.put(Types.VARBINARY, blobComparator);
        descriptor.valueComparators.put(Types.LONGVARBINARY, blobComparator);
    }

    /**
     * Looks up an optional per-case bean. The bean-name prefix is the definition class's simple
     * name uncapitalised, so FooDefinition becomes "fooDefinition". The suffixes are the case path
     * segments, so "suite/a/b" becomes ["suite","a","b"].
     */
    private <TSD extends TestCaseDefinition> TSD getTestSpecificDescriptor(String casePath, Pair<Class<TSD>, Boolean> testSpecificDescriptorProperties) {
        TSD result = null;
        if (testSpecificDescriptorProperties != null) {
            String prefix = StringUtils.uncapitalize(testSpecificDescriptorProperties.first.getSimpleName());
            String[] suffixes = StringUtils.tokenizeToStringArray(casePath, "/");
            result = TestHelper.loadBean(applicationContext, testSpecificDescriptorProperties.first, prefix, suffixes);
            // The Boolean marks the bean as required. A required bean that is missing raises an
            // error listing the candidates, for example "Can't find 'fooDefinition.(suite|a|b)'".
            if (result == null && testSpecificDescriptorProperties.second) {
                throw new IllegalArgumentException(String.format("Can't find '%s.(%s)' in configuration", prefix, StringUtils.arrayToDelimitedString(suffixes, "|")));
            }
        }
        // Null when no definition class was given, or when an optional bean was not found.
        return result;
    }

    /** Загружает из указанных файлов параметры с конфигурацией пропускаемых тестов */
    private static Map<String, String> loadSkipTests(Collection<File> files) throws IOException {
        // Insertion order follows the file list, and a later file overwrites the reason for a key
        // already seen. The map must stay mutable because findSkipForTest removes entries from it.
        Map<String, String> result = Maps.newLinkedHashMap();
        for (File file : files) {
            Properties properties = TestHelper.loadProperties(file);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Objects.toString turns each Properties key and value into plain strings for
                // matching against case paths.
                result.put(Objects.toString(entry.getKey()), Objects.toString(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Пытается найти указанный тест в конфигурации пропускаемых тестов. Удаляет найденный тест из списка.
     * Возвращает, соответственно, причину пропуска либо {@code null}
     */
    private static String findSkipForTest(Map<String, String> skippedTests, String casePath) {
        // полное вхождение пути
        String reason = skippedTests.remove(casePath);
        // No exact key: take the first key, in map order, that is a string suffix of the path. Key
        // "b/c" matches "suite/a/b/c", and also any path ending in those characters. When no key
        // matches, the result is null.
        if (reason == null) {
            // частичное
            reason = skippedTests.remove(skippedTests.keySet().stream()
                    .filter(casePath::endsWith)
                    .findFirst()
                    .orElse("")
            );
        }
        // Removing matched entries leaves only those no discovered case used; createTestCases
        // reports those afterwards.
        return reason;
    }

    /** Возвращает имя теста как путь к директории относительно корневой */
    private static String extractCaseName(File testCase, File rootDirectory) {
        // Relativising directory URIs gives a path with a trailing slash, which is then removed
        // using forward slashes. Root ".../suite/" and case ".../suite/a/b/" give "a/b".
        return FilenameUtils.normalizeNoEndSeparator(rootDirectory.toURI()
                        .relativize(testCase.toURI())
                        .getPath(),
                true
        );
    }

    /** Обходит директории в ширину и собирает все подходящие под фильтр тесты */
    private static List<File> findTestCasesHierarchically(File rootDirectory, FileFilter testCasesFilter) {
        // Breadth-first walk. Each folder first adds its entries that pass the filter, then queues
        // all its subfolders whether or not they matched. A matching case folder is therefore also
        // searched for nested cases.
        List<File> testCases = new ArrayList<>();
        Queue<File> directoriesToScan = new ArrayDeque<>();
        directoriesToScan.add(rootDirectory);
        while (!directoriesToScan.isEmpty()) {
            File currentDirectory = directoriesToScan.poll();
            List<File> currentTestCases = Arrays.asList(currentDirectory.listFiles(testCasesFilter));
            testCases.addAll(currentTestCases);
            // Only folders are queued; plain files are never listed again. Discovery order is not
            // kept, because createTestCases sorts by path afterwards.
            directoriesToScan.addAll(Arrays.asList(currentDirectory.listFiles(File::isDirectory)));
        }
        return testCases;
    }

    /** Находит в директории набора тесты и инициализирует тестовые данные */
    protected <TSD extends TestCaseDefinition> Iterator<Object[]> createTestCases(String path, FileFilter testCasesFilter, FileFilter inputDataSetFilter, FileFilter outputDataSetFilter, String validateQueryFileName, Pair<Class<TSD>, Boolean> testSpecificDescriptorProperties) throws Exception {
        // Each element is a one-item array holding a descriptor, the row shape a TestNG data
        // provider returns through Iterator<Object[]>.
        List<Object[]> result = new ArrayList<>();

        // Normalises to forward slashes without a trailing separator, so "cases\\suite/" becomes
        // "cases/suite" with segments ["cases","suite"]. Only the segment count is passed on to
        // the common-file lookups.
        String suitePath = FilenameUtils.normalizeNoEndSeparator(path, true);
        String[] suitePaths = StringUtils.tokenizeToStringArray(suitePath, "/");

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL rootDirectoryUrl = classLoader.getResource(suitePath);
        // new File(URI) accepts only "file" URIs, so the suite must be an unpacked folder on the
        // classpath, not an entry inside a jar.
        File suiteDirectory = (rootDirectoryUrl != null ? new File(rootDirectoryUrl.toURI()) : null);

        // A missing suite folder yields an empty iterator: no cases and no error.
        if ((suiteDirectory != null) && suiteDirectory.exists() && suiteDirectory.isDirectory()) {
            Map<String, String> skippedTests = loadSkipTests(TestHelper.findAllCommonTestFiles(suiteDirectory, TestHelper.SKIP_CASES, suitePaths.length));

            // пытаемся найти общие тестовые данные
            File[] defaultInputDataFiles = TestHelper.findCommonTestFiles(suiteDirectory, inputDataSetFilter, suitePaths.length);

            // рекурсивно ищем и добавляем все тесты
            List<File> testCases = findTestCasesHierarchically(suiteDirectory, testCasesFilter);
            // Sorting by full path makes case order stable, whatever order the walk or the file
            // system produced.
            Collections.sort(testCases, PathFileComparator.PATH_COMPARATOR);

            for (File testCase : testCases) {
                String caseName = extractCaseName(testCase, suiteDirectory);
                String[] casePaths = StringUtils.tokenizeToStringArray(caseName, "/");
                // For example, suite "cases/suite" and case "a/b" give casePath "cases/suite/a/b",
                // the form matched against skip keys and used in the bean lookup.
                String casePath = suitePath + "/" + caseName;

                String skipReason = findSkipForTest(skippedTests, casePath);
                if (skipReason != null) { // просто пропускаем
                    // Skipped cases are still returned, so executeTest can raise SkipException and
                    // TestNG reports them as skipped instead of leaving them out.
                    result.add(new Object[] { DataBaseTestDescriptor.forSkipped(caseName, skipReason, testCase) });
                    continue;
                }

                // Common query files are searched from the case's parent folder, with the combined
                // suite and case segment count as the limit argument.
                List<File> commonValidateQueryFiles = TestHelper.findAllCommonTestFiles(testCase.getParentFile(), validateQueryFileName, suitePaths.length + casePaths.length);
                Object[] createdTestCase;
                try {
                    createdTestCase = new Object[] {
                            createTestParametersDescriptor(caseName,
                                    casePath,
                                    testCase,
                                    Three.valueOf(defaultInputDataFiles, inputDataSetFilter, outputDataSetFilter),
                                    ImmutableList.<File> builder()
                                            .addAll(commonValidateQueryFiles)
                                            .add(new File(testCase, validateQueryFileName))
                                            .build(),
                                    testSpecificDescriptorProperties) };
                } catch (Exception ex) {
                    // A failure while building one case becomes a failed descriptor instead of
                    // aborting the whole provider. executeTest later turns it into an
                    // AssertionError that keeps the original cause.
                    createdTestCase = new Object[] { DataBaseTestDescriptor.forFailed(caseName, testCase, ex) };
                }
                result.add(createdTestCase);
            }

            // добавляем упоминающиеся в skipTests, но не найденные фактически тесты
            for (Map.Entry<String, String> entry : skippedTests.entrySet()) {
                String skippedTestCase = entry.getKey();
                File skippedFile = new File(suiteDirectory, skippedTestCase);
                // An entry is reported only if the case filter accepts its File and
                // FilenameUtils.directoryContains holds for the suite path and the key. Other
                // leftover entries are dropped silently.
                if (testCasesFilter.accept(skippedFile) && FilenameUtils.directoryContains(suiteDirectory.getPath(), skippedTestCase)) {
                    String skipReason = entry.getValue();
                    String message = String.format("Skipped test case with reason '%s' not exist", skipReason);
                    result.add(new Object[] { DataBaseTestDescriptor.forFailed(skippedTestCase, skippedFile, new IllegalArgumentException(message)) });
                }
            }
        }
        return result.iterator();
    }

    // конфигурирование соединения

    /**
     * @return фабрика типов данных полей
     */
    protected IDataTypeFactory getDataTypeFactory() throws Exception {
        // Wraps the base factory only when some columns need timestamp tolerance; a null or empty
        // set returns the base factory unchanged. This runs for every connection, so the abstract
        // hooks are called again each time.
        Set<String> tolerantTimestampColumns = getTolerantTimestampColumns();
        if (!CollectionUtils.isEmpty(tolerantTimestampColumns)) {
            return new TimestampTolerantDataTypeFactory(getBaseDataTypeFactory(), tolerantTimestampColumns, getTimestampColumnsTolerance());
        }
        return getBaseDataTypeFactory();
    }

    /**
     * Subclasses supply the database-specific type factory. Its result is used directly or wrapped
     * by getDataTypeFactory.
     */
    protected abstract IDataTypeFactory getBaseDataTypeFactory() throws Exception;

    /**
     * Passed unchanged to TimestampTolerantDataTypeFactory. It matters only when
     * getTolerantTimestampColumns returns a non-empty set.
     */
    protected abstract int getTimestampColumnsTolerance();

    /**
     * Columns whose timestamps may differ within the tolerance. Null or empty turns the tolerant
     * wrapper off.
     */
    protected abstract Set<String> getTolerantTimestampColumns();

    /**
     * @return обработчик метаданных
     */
    protected IMetadataHandler getMetadataHandler() throws Exception {
        // Overridable. The result goes into every connection's DatabaseConfig through
        // getDatabaseConnectionProperties.
        return new DefaultMetadataHandler();
    }

    /**
     * @return имя схемы, используемое при работе с дата сетом
     */
    protected String getSchemaName() {
        // A null schema makes DatabaseConnection work without a schema qualifier, both when
        // filling and when reading tables.
        return null;
    }

    protected Map<String, Object> getDatabaseConnectionProperties() throws Exception {
        // A fresh map on each call. Subclasses can override, call super, and add or replace DbUnit
        // properties before createDatabaseConnection applies them.
        Map<String, Object> properties = new HashMap<>();
        // разрешаем пустые поля
        properties.put(DatabaseConfig.FEATURE_ALLOW_EMPTY_FIELDS, Boolean.TRUE);
        properties.put(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, getDataTypeFactory());
        properties.put(DatabaseConfig.PROPERTY_METADATA_HANDLER, getMetadataHandler());
        return properties;
    }

    /**
     * @return список таблиц, которые не должны очищаться перед выполнением теста
     */
    protected Collection<String> getIgnoredForTruncateTables() {
        // Names are removed from the truncation list with List.removeAll, so they must equal the
        // metadata table names exactly, including letter case.
        return Collections.emptyList();
    }

    /**
     * Создает подключение {@link org.dbunit.database.DatabaseConnection} с настроенными свойствами
     */
    private IDatabaseConnection createDatabaseConnection(Connection realConnection) throws Exception {
        // Every DbUnit connection built here, for clearing, comparison and artifacts, gets the
        // same schema and configuration.
        IDatabaseConnection connection = new DatabaseConnection(realConnection, getSchemaName());
        DatabaseConfig databaseConfig = connection.getConfig();
        for (Map.Entry<String, Object> entry : getDatabaseConnectionProperties().entrySet()) {
            databaseConfig.setProperty(entry.getKey(), entry.getValue());
        }
        return connection;
    }

    private void truncateDataBase(DataSource dataSource) throws Exception {
        // DataSourceUtils hands back the connection already bound to the current Spring
        // transaction when there is one, so clearing runs inside doInTransaction's transaction.
        // The finally block releases the connection instead of closing it outright.
        Connection realConnection = DataSourceUtils.getConnection(dataSource);
        try {
            IDatabaseConnection connection = createDatabaseConnection(realConnection);
            List<String> tablesToTruncate = new ArrayList<>(Arrays.asList(connection.createDataSet().getTableNames()));
            tablesToTruncate.removeAll(getIgnoredForTruncateTables());
            // DatabaseSequenceFilter orders the tables by foreign-key dependency. DELETE_ALL walks
            // a data set in reverse order, so child rows are deleted before the parents they point
            // to.
            ITableFilter sequenceFilter = new DatabaseSequenceFilter(connection, tablesToTruncate.toArray(new String[tablesToTruncate.size()]));
            IDataSet sequenceDataSet = new FilteredDataSet(sequenceFilter, connection.createDataSet());
            DatabaseOperation.DELETE_ALL.execute(connection, sequenceDataSet);
        } finally {
            DataSourceUtils.releaseConnection(realConnection, dataSource);
        }
    }

    /**
     * Overridable hook run in its own transaction before each case; by default it only clears the
     * tables.
     */
    protected void prepareDataBase(final DataSource dataSource) throws Exception {
        truncateDataBase(dataSource);
    }

    /** Обертка для работы в контексте транзакции */
    protected void doInTransaction(final Runnable runnable) {
        // Uses the default REQUIRED propagation. A RuntimeException or Error rolls back and is
        // rethrown. A checked exception thrown through @SneakyThrows also rolls back, but arrives
        // wrapped in UndeclaredThrowableException.
        new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                runnable.run();
            }
        });
    }

    /** Выполняет сравнение таблиц дата-сета и при расхождениях выбрасывает {@link AssertionError} */
    protected void assertDataBaseTable(DataBaseTestDescriptor<?> descriptor, ITable actualTable, ITable expectedTable) throws Exception {
        // Row and column counts are checked first and fail at once. Cell-by-cell comparison below
        // assumes both tables have the same number of rows.
        Assert.assertEquals(actualTable.getRowCount(), expectedTable.getRowCount(), "Different number of rows:");
        Assert.assertEquals(actualTable.getTableMetaData().getColumns().length, expectedTable.getTableMetaData().getColumns().length, "Different number of columns:");

        StringBuilder assertMessage = new StringBuilder();
        // assertDataBase always wraps both tables in SortedTable together, which makes the cast of
        // the actual table valid. Direct callers must do the same.
        if (expectedTable instanceof SortedTable) {
            assertDataBaseTableByKey(descriptor, (SortedTable) actualTable, (SortedTable) expectedTable, assertMessage);
        } else {
            for (int row = 0; row < actualTable.getRowCount(); row++) {
                for (Column column : actualTable.getTableMetaData().getColumns()) {
                    String columnName = column.getColumnName();

                    ICompareResult compareResult = compareColumnValues(descriptor, column, actualTable, row, expectedTable, row);
                    if (!compareResult.isIdentical()) {
                        // Differences are collected, not thrown on the first one. Row index 0 is
                        // reported as "Row 2", an offset of two.
                        assertMessage.append(String.format("[Row %d, Column %s]: %s%n", row + 2, columnName, compareResult.describeDifference()));
                    }
                }
            }
        }
        if (assertMessage.length() != 0) {
            throw new AssertionError(assertMessage.toString());
        }
    }

    /**
     * Matches rows by key instead of position. Both tables use the expected table's sort columns.
     * Each row's key values are hashed, and hash-to-row maps are built for both sides.
     */
    private void assertDataBaseTableByKey(DataBaseTestDescriptor<?> descriptor, SortedTable actualTable, SortedTable expectedTable, StringBuilder assertMessage) throws DataSetException {
        List<String> sortColumnNames = Arrays.stream(expectedTable.getSortColumns()).map(Column::getColumnName).collect(Collectors.toList());

        int rowCount = actualTable.getRowCount();
        Map<BigInteger, Integer> actualHashcodes = new HashMap<>(rowCount);
        Map<BigInteger, Integer> expectedHashcodes = new HashMap<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            // put returns the previous row index for a hash, so a non-null result means two rows
            // share a key. That fails at once, naming the key.
            Assert.assertNull(
                    actualHashcodes.put(calculateHashcodeByRowKey(actualTable, i, sortColumnNames), i),
                    "Sort or join columns are not unique key for actual. Duplicated for key: " + getSortingKeyValue(actualTable, i)
            );
            Assert.assertNull(
                    expectedHashcodes.put(calculateHashcodeByRowKey(expectedTable, i, sortColumnNames), i),
                    "Sort or join columns are not unique key for expected. Duplicated for key: " + getSortingKeyValue(expectedTable, i)
            );
        }

        // HashMap iteration order is unspecified, so report lines for different keys may appear in
        // any order.
        for (BigInteger hashcode : actualHashcodes.keySet()) {
            Integer actualRowNum = actualHashcodes.get(hashcode);
            // Removing the matched hash leaves only expected-only rows in expectedHashcodes for
            // the final loop. With actual keys {1,2} and expected {2,3}: key 1 is reported as
            // actual-only, key 2 is compared cell by cell, and key 3 is reported as expected-only.
            Integer expectedRowNum = expectedHashcodes.remove(hashcode);
            if (expectedRowNum == null) {
                assertMessage.append(String.format("[Row key: %s]: found in actual table, but not found in expected%n", getSortingKeyValue(actualTable, actualRowNum)));
                continue;
            }
            for (Column column : actualTable.getTableMetaData().getColumns()) {
                String columnName = column.getColumnName();
                ICompareResult compareResult = compareColumnValues(descriptor, column, actualTable, actualRowNum, expectedTable, expectedRowNum);
                if (!compareResult.isIdentical()) {
                    assertMessage.append(String.format("[Row key: %s, Column %s]: %s%n", getSortingKeyValue(actualTable, actualRowNum), columnName, compareResult.describeDifference()));
                }
            }
        }
        for (BigInteger hashcode : expectedHashcodes.keySet()) {
            assertMessage.append(String.format("[Row key: %s]: found in expected table, but not found in actual%n", getSortingKeyValue(expectedTable, expectedHashcodes.get(hashcode))));
        }
    }

    /**
     * Lookup order: the descriptor's map by SQL type code, then customComparators by DataType,
     * then the default. A BLOB column gets the per-case blob comparator; a VARCHAR column gets
     * VarcharValueComparator.
     */
    private IValueComparator getComparator(DataBaseTestDescriptor<?> descriptor, DataType dataType) {
        IValueComparator result = descriptor.valueComparators.get(dataType.getSqlType());
        if (result == null) {
            result = customComparators.get(dataType);
        }
        return (result != null ? result : defaultComparator);
    }

    /**
     * Builds a readable key for messages. Sort columns ID and CODE holding 5 and "A" give "<ID =
     * 5, CODE = A>".
     */
    private static String getSortingKeyValue(SortedTable table, int row) throws DataSetException {
        Column[] sortColumns = table.getSortColumns();
        StringBuilder keyBuilder = new StringBuilder("<");
        String delimiter = "";
        for (Column sortColumn : sortColumns) {
            String columnName = sortColumn.getColumnName();
            keyBuilder.append(delimiter).append(columnName).append(" = ").append(table.getValue(row, columnName));
            delimiter = ", ";
        }
        keyBuilder.append(">");
        return keyBuilder.toString();
    }

    /** Сравнение значений в ячейках двух таблиц */
    protected ICompareResult compareColumnValues(DataBaseTestDescriptor<?> descriptor, Column column, ITable actualTable, int actualRowNum, ITable expectedTable, int expectedRowNum) throws DataSetException {
        // The column comes from the actual table's metadata, so the same name is read from the
        // expected table; a name missing there raises DataSetException.
        Object actual = actualTable.getValue(actualRowNum, column.getColumnName());
        Object expected = expectedTable.getValue(expectedRowNum, column.getColumnName());

        DataType dataType = column.getDataType();
        try {
            // Arguments are passed as expected first, then actual.
            return getComparator(descriptor, dataType).compare(dataType, expected, actual);
        } catch (TypeCastException ex) {
            // если привести значения не удалось, повторим сравнение как для UNKNOWN
            LOG.warn(String.format("Error comparing actual '%s' and expected '%s' column values:'%s'. String comparison will be performed.", actual, expected, ex.getMessage()));
            try {
                // The retry goes through getComparator again with UNKNOWN, so a per-case or custom
                // entry for that type would be used.
                return getComparator(descriptor, DataType.UNKNOWN).compare(DataType.UNKNOWN, expected, actual);
            } catch (TypeCastException impossible) {
                throw new RuntimeException(impossible); // не должно произойти
            }
        }
    }

    /** Сверяет заданный дата-сет с ожидаемыми значениями */
    @SuppressWarnings("unchecked")
    protected void assertDataSet(DataBaseTestDescriptor<?> descriptor, IDataSet actualDataSet, IDataSet expectedDataSet) throws Exception {
        // LinkedHashMap keeps report order: compared tables first, then unexpected ones, then
        // missing ones. Table names are compared case-sensitively as Java strings.
        Map<String, String> assertionErrors = new LinkedHashMap<>();

        Set<String> actualTableNames = Sets.newHashSet(actualDataSet.getTableNames());
        Set<String> expectedTableNames = Sets.newHashSet(expectedDataSet.getTableNames());

        // сверяем таблицы
        for (String tableName : Sets.intersection(actualTableNames, expectedTableNames)) {
            try {
                // Any Throwable from a table, including a row or column count mismatch, is stored
                // as that table's message, so every table is reported in one pass.
                assertDataBaseTable(descriptor, actualDataSet.getTable(tableName), expectedDataSet.getTable(tableName));
            } catch (Throwable th) {
                assertionErrors.put(tableName, th.getMessage());
            }
        }

        // проверяем неожиданные и отсутствующие
        for (String tableName : Sets.difference(actualTableNames, expectedTableNames)) {
            assertionErrors.put(tableName, "is not expected");
        }
        for (String tableName : Sets.difference(expectedTableNames, actualTableNames)) {
            assertionErrors.put(tableName, "expected, but not found");
        }
        if (!assertionErrors.isEmpty()) {
            // Builds one combined report with a "Table 'X':" header before each table's message,
            // then throws it as a single AssertionError.
            StringBuilder assertMessageTemplate = new StringBuilder("Database state check failed.").append(IOUtils.LINE_SEPARATOR);
            String assertTableMessageTemplate = "Table '%s':" + IOUtils.LINE_SEPARATOR + "%s";
            for (Map.Entry<String, String> entry : assertionErrors.entrySet()) {
                assertMessageTemplate.append(String.format(assertTableMessageTemplate, entry.getKey(), entry.getValue())).append(IOUtils.LINE_SEPARATOR);
            }
            throw new AssertionError(assertMessageTemplate.toString());
        }
    }

    /** Сверяет актуальное состояние БД с ожидаемыми значениями */
    private void assertDataBase(DataBaseTestDescriptor<?> descriptor, DataSource dataSource, IDataSet dataSetToCompare, Properties validateQueries) throws Exception {
        // заполняем placeholder'ы и доп.свойства
        dataSetToCompare = DataSetHelper.fillReplacementObjects(dataSetToCompare, getReplacements(descriptor.parametersDirectory));

        DefaultDataSet actualDataSet = new DefaultDataSet();
        DefaultDataSet expectedDataSet = new DefaultDataSet();
        Connection realConnection = DataSourceUtils.getConnection(dataSource);
        try {
            IDatabaseConnection connection = createDatabaseConnection(realConnection);
            for (String tableName : dataSetToCompare.getTableNames()) {
                // Columns starting with '#' are removed only from the expected table. The query
                // result is not filtered, so column counts match only if the query leaves those
                // columns out, for example by using ${expected_columns}.
                ITable expectedTable = DefaultColumnFilter.excludedColumnsTable(dataSetToCompare.getTable(tableName), new String[] { "#*" }); // исключаем колонки, начинающиеся с '#'

                // Queries are looked up by the upper-cased table name, so a property file needs a
                // key such as "CLIENT" for table "client".
                String validateQuery = validateQueries.getProperty(tableName.toUpperCase());
                Assert.assertNotNull(validateQuery, String.format("Case '%s' failed: validation query for table '%s'", descriptor.getCaseName(), tableName));
                // The directives are stripped from the query before it runs, and the sort and join
                // column lists come back from handleValidateQuery.
                Three<String, List<String>, List<String>> validateInfo = handleValidateQuery(validateQuery, expectedTable);

                String query = validateInfo.first;
                ITable actualTable = null;
                try {
                    actualTable = connection.createQueryTable(tableName, query);
                } catch (SQLException ex) {
                    // Assert.fail throws, so a null actualTable never reaches the code below.
                    Assert.fail(String.format("Failed to read actual table '%s' with query:%n'%s'", tableName, query), ex);
                }

                List<String> joinColumns = validateInfo.third;
                if (!joinColumns.isEmpty()) {
                    // Joining keeps only actual rows whose key also appears in the expected table.
                    // Extra rows outside the expected keys are then ignored instead of reported.
                    actualTable = joinWithExpectedTable(tableName, expectedTable, actualTable, joinColumns);
                }

                List<String> sortColumns = validateInfo.second;
                if (!sortColumns.isEmpty()) {
                    // Wrapping both sides in SortedTable sends assertDataBaseTable down the
                    // key-matching path. Join columns serve as sort columns when no "$compare_by"
                    // is given.
                    expectedTable = new SortedTable(expectedTable, ArrayUtil.toArray(sortColumns));
                    actualTable = new SortedTable(actualTable, ArrayUtil.toArray(sortColumns));
                }

                expectedDataSet.addTable(expectedTable);
                actualDataSet.addTable(actualTable);
            }

            // сохраняем таблицы в директорию с артифактами
            File artifactsDirectory = getTestArtifactsDirectory(descriptor.getCaseName());
            if (artifactsDirectory != null) {
                // Artifacts are written before the assertion, so the full database ("all"),
                // expected and actual CSV copies are there to inspect when the check fails.
                CsvDataSetWriter.write(connection.createDataSet(), new File(artifactsDirectory, "all"));
                CsvDataSetWriter.write(expectedDataSet, new File(artifactsDirectory, "expected"));
                CsvDataSetWriter.write(actualDataSet, new File(artifactsDirectory, "actual"));
            }
        } catch (SQLException ex) {
            // Catches SQLExceptions from reading the full data set or writing artifacts, and turns
            // them into a test failure.
            Assert.fail(String.format("Failed to assert database set: %s", ex.getMessage()), ex);
        } finally {
            DataSourceUtils.releaseConnection(realConnection, dataSource);
        }
        // The comparison runs after the connection has been released, on data sets already built
        // from the query tables.
        assertDataSet(descriptor, actualDataSet, expectedDataSet);
    }

    private ITable joinWithExpectedTable(final String tableName, ITable expectedTable, ITable actualTable, final List<String> joinColumns) throws DataSetException {
        // Hashes every expected row's join key. Keys are built the same way as in
        // calculateHashcodeByRowKey, so hashes from both tables are comparable.
        Set<BigInteger> keyHashcodes = new HashSet<>();
        for (int i = 0; i < expectedTable.getRowCount(); i++) {
            keyHashcodes.add(calculateHashcodeByRowKey(expectedTable, i, joinColumns));
        }

        return new RowFilterTable(actualTable, new IRowFilter() {
            @Override
            public boolean accept(IRowValueProvider rowValueProvider) {
                List<String> rowKey = new ArrayList<>(joinColumns.size() * 2);
                for (String joinColumn : joinColumns) {
                    try {
                        Object value = rowValueProvider.getColumnValue(joinColumn);
                        // Values are compared as strings: a non-string becomes toString() and null
                        // stays null. A numeric 1 matches an expected "1", but 1.0 would give
                        // "1.0" and not match.
                        rowKey.add(!(value instanceof String) && value != null ? value.toString() : (String) value);
                        rowKey.add("");
                    } catch (DataSetException e) {
                        // A join column missing from the actual result stops the filter with a
                        // RuntimeException that names the column and table.
                        throw new RuntimeException(String.format("No joined column %s found in actual table %s", joinColumn, tableName));
                    }
                }
                return keyHashcodes.contains(MD5.asBigInt(rowKey));
            }
        });
    }

    private BigInteger calculateHashcodeByRowKey(ITable table, int rowNum, List<String> keyColumns) throws DataSetException {
        // The key list alternates each column's string value with an empty string, then is hashed.
        // Columns ID and CODE holding 7 and "X" give ["7","","X",""].
        List<String> rowKey = new ArrayList<>(keyColumns.size() * 2);
        for (String keyColumn : keyColumns) {
            Object value = table.getValue(rowNum, keyColumn);
            rowKey.add(!(value instanceof String) && value != null ? value.toString() : (String) value);
            rowKey.add("");
        }
        return MD5.asBigInt(rowKey);
    }

    // дата сет

    private Map<String, Object> getReplacements(File directory) throws TypeCastException {
        // Blob replacements are added last, so they replace a common placeholder with the same
        // key.
        Map<String, Object> result = new HashMap<>();
        result.putAll(createCommonReplacements());
        result.putAll(DataSetHelper.createBlobsReplacements(directory));
        return result;
    }

    /** Создание заместителей со стандартными значениями */
    private static Map<String, Object> createCommonReplacements() throws TypeCastException {
        // One Date is used for every placeholder, so the timestamp, date and formatted-date values
        // all agree with each other.
        Date now = new Date();
        Object timestamp = DataType.TIMESTAMP.typeCast(now);
        Object date = DataType.DATE.typeCast(now);

        Map<String, Object> replacements = new HashMap<>();
        for (String placeholder : PLACEHOLDERS_TIMESTAMP) {
            replacements.put(placeholder, timestamp);
        }
        for (String placeholder : PLACEHOLDERS_DATE) {
            replacements.put(placeholder, date);
        }
        // A text form of the same date, formatted by DateUtil. The cast works because the DATE
        // cast yields a java.util.Date subclass.
        replacements.put("${date:DD.MM.YYYY}", DateUtil.formatDate((Date) date));
        return replacements;
    }

    /**
     * Вычленяет из запроса для ожидаемой таблицы поля для сортировки и модифицирует оригинальный запрос,
     * убрав из него выделенную информацию.
     * Сортировка происходит по каждому полю <b>в указанном порядке</b>.
     * @return тройка - 1) оригинальный запрос с вырезанными директивами сортировки и объединения,
     * 2) список полей для сортировки,
     * 3) список полей для объединения
     */
    private static Three<String, List<String>, List<String>> handleValidateQuery(String validateQuery, ITable tableToCompare) throws DataSetException {
        // Example: "select * from T $compare_by{ID, NAME} $join_by{ID}" gives sort [ID, NAME],
        // join [ID] and "select * from T  ", with the surrounding spaces kept. Both lists default
        // to empty, and then no sorting or joining happens.
        List<String> sortColumns = Collections.emptyList();
        List<String> joinColumns = Collections.emptyList();
        String resultQuery = validateQuery;

        Matcher compareByMatcher = PATTERN_BY_COMPARE.matcher(resultQuery);
        // getColumnIndex throws for an unknown name, which this test maps to false. Names in a
        // directive that are not columns of the expected table are dropped silently.
        Predicate<String> columnInTable = input -> {
            try {
                return tableToCompare.getTableMetaData().getColumnIndex(input) >= 0;
            } catch (DataSetException e) {
                return false;
            }
        };
        if (compareByMatcher.find()) {
            String sortColumnsAsString = compareByMatcher.group(1);
            sortColumns = Arrays.stream(StringUtil.splitAndTrim(sortColumnsAsString, ","))
                    .filter(columnInTable)
                    .collect(Collectors.toList());
            // replaceAll removes every "$compare_by{...}" in the query, but only the first one's
            // columns are used.
            resultQuery = compareByMatcher.replaceAll("");
        }

        Matcher joinByMatcher = PATTERN_BY_JOIN.matcher(resultQuery);
        if (joinByMatcher.find()) {
            String joinColumnsAsString = joinByMatcher.group(1);
            joinColumns = Arrays.stream(StringUtil.splitAndTrim(joinColumnsAsString, ","))
                    .filter(columnInTable)
                    .collect(Collectors.toList());
            // Join columns double as sort columns only when "$compare_by" gave none that survived
            // the column filter.
            if (sortColumns.isEmpty()) {
                sortColumns = joinColumns;
            }
            resultQuery = joinByMatcher.replaceAll("");
        }

        if (resultQuery.contains(PLACEHOLDERS_EXPECTED_COLUMNS)) {
            // String.replace substitutes every occurrence of the placeholder, using the column
            // list after '#' columns were removed.
            resultQuery = resultQuery.replace(PLACEHOLDERS_EXPECTED_COLUMNS, getColumnsAsString(tableToCompare));
        }

        return Three.valueOf(resultQuery, sortColumns, joinColumns);
    }

    private static String getColumnsAsString(ITable tableToCompare) throws DataSetException {
        // Lists.transform is a lazy view over the column array; the names are joined with commas
        // and no spaces.
        List<String> columnList = Lists.transform(Arrays.asList(tableToCompare.getTableMetaData().getColumns()),
                column -> column.getColumnName());
        return StringUtils.collectionToDelimitedString(columnList, ",");
    }

    // тестирование

    /** Возвращает упорядоченный список расширений для выполнения тестов */
    private Collection<DataBaseTestExtensionExecutor> getTestExtensions() {
        // Cached per test instance. getBeansOfType includes non-singleton beans and allows eager
        // initialisation. OrderComparator sorts by Ordered/PriorityOrdered; beans with neither
        // come last.
        if (testExtensions == null) {
            // выбираем упорядоченно
            testExtensions = applicationContext.getBeansOfType(DataBaseTestExtensionExecutor.class, true, true).values()
                    .stream()
                    .sorted(OrderComparator.INSTANCE)
                    .collect(Collectors.toList());
        }
        return testExtensions;
    }

    // жизненный цикл

    protected <TSD extends TestCaseDefinition> void beforeFillDataBase(DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        // Extensions run in order, and the first exception stops the rest and propagates out of
        // executeTest.
        for (DataBaseTestExtensionExecutor testExtension : getTestExtensions()) {
            testExtension.beforeFillDatabase(descriptor);
        }
    }

    /**
     * Runs after the initial fill and before the test method, whether or not a fill took place.
     */
    protected <TSD extends TestCaseDefinition> void beforeExecuteTestMethod(DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        for (DataBaseTestExtensionExecutor testExtension : getTestExtensions()) {
            testExtension.beforeExecution(descriptor);
        }
    }

    protected <TSD extends TestCaseDefinition> void afterExecuteTestMethod(DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // Unlike the before hooks, every extension runs even if an earlier one fails. All failures
        // are gathered into one ComplexAssertionError.
        for (DataBaseTestExtensionExecutor testExtension : getTestExtensions()) {
            try {
                testExtension.afterExecution(descriptor);
            } catch (Throwable ex) {
                errors.add(ex);
            }
        }
        if (!errors.isEmpty()) {
            throw new ComplexAssertionError(errors);
        }
    }

    /**
     * Выполняет тест:
     * Заполняет БД, выполняет {@link ITestCaseExecutor#executeTestMethod} и проверяет БД
     */
    @SuppressWarnings("unchecked")
    public <TSD extends TestCaseDefinition> void executeTest(final ITestCaseExecutor<TSD> callback, final DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        // настраиваем дескриптор теста
        LOG.info(String.format("-------------------%s-------------------", descriptor.getCaseName()));
        // A descriptor that failed during discovery fails here, with the original exception as the
        // cause.
        if (descriptor.hasUnexpectedError()) { // если кейс не прошел на этапе инициализации
            throw new AssertionError(String.format("Case '%s' failed: %s", descriptor.getCaseName(), descriptor.unexpectedError.getMessage()), descriptor.unexpectedError);
        } else if (descriptor.isSkipped()) { // кейс помечен как пропускаемый
            // TestNG reports a SkipException as a skipped test, not a failure.
            throw new SkipException(String.format("Case '%s' skipped: %s", descriptor.getCaseName(), descriptor.getSkipReason()));
        }

        // The same DataSource that backs the transaction manager, so every connection below sees
        // the transactional state.
        final DataSource dataSource = transactionManager.getDataSource();
        LOG.info("Preparing database before method execution...");
        // Clearing commits in its own transaction before the fill starts.
        doInTransaction(new Runnable() {
            @Override
            @SneakyThrows
            public void run() {
                prepareDataBase(dataSource);
            }
        });

        if (descriptor.initialDataSet != null) {
            try {
                LOG.info("Filling database with data...");
                // Extensions see the descriptor before placeholders are filled, so they can still
                // change initialDataSet.
                beforeFillDataBase(descriptor);
                tuneInitialDataSet(descriptor);
                doInTransaction(new Runnable() {
                    @Override
                    @SneakyThrows
                    public void run() {
                        // CLEAN_INSERT deletes all rows of the data set's tables, then inserts its
                        // rows, all inside this transaction.
                        DataSetHelper.doWithDataSet(dataSource, getSchemaName(), getDataTypeFactory(), getMetadataHandler(), descriptor.initialDataSet, DatabaseOperation.CLEAN_INSERT);
                    }
                });
            } catch (Exception ex) {
                // A failed fill ends the case at once; the test method, extensions and database
                // check do not run.
                Assert.fail(String.format("Case '%s' failed: %s", descriptor.getCaseName(), ex.getMessage()), ex);
            }
        }

        // перед выполнением теста, но после заполнения БД
        beforeExecuteTestMethod(descriptor);

        LOG.info("Executing test method...");
        List<Throwable> errors = new ArrayList<>();

        // выполнение теста
        try {
            // The callback gets the full descriptor, including the data sets and test definition.
            callback.executeTestMethod(descriptor);

            // If an exception was expected and the common check is on, a normal return is a
            // failure. That AssertionError is caught just below and recorded.
            if ((descriptor.testCaseDefinition != null) && descriptor.testCaseDefinition.useCommonExceptionCheck() && (descriptor.testCaseDefinition.getExpectedExceptionClass() != null)) {
                Assert.fail(String.format("Case '%s' failed: expected exception '%s' to be thrown, but execution succeeded", descriptor.getCaseName(), descriptor.testCaseDefinition.getExpectedExceptionClass()));
            }
        } catch (Throwable th) { // проверяем на ошибки и запоминаем
            // Assertion failures are recorded as they are. Other throwables are checked against
            // the case's expectation, and nothing is recorded when they match it.
            if (th instanceof AssertionError) {
                errors.add(th);
            } else {
                try {
                    assertException(th, descriptor);
                } catch (Throwable ath) {
                    errors.add(ath);
                }
            }
        }

        // после теста, даже если ошибка
        try {
            // Runs even after a failed test method. Only AssertionError is collected; any other
            // exception propagates and skips the database check.
            afterExecuteTestMethod(descriptor);
        } catch (AssertionError ex) {
            errors.add(ex);
        }

        // The database check runs only when expected data was found, and its failure is recorded
        // instead of thrown.
        if (descriptor.expectedDataSet != null) {
            // проверка записей в БД после выполнения
            LOG.info("Checking database state...");
            try {
                assertDataBase(descriptor, dataSource, descriptor.expectedDataSet, descriptor.validateQueries);
            } catch (Throwable th) {
                errors.add(th);
            }
        }

        // прописываем ошибку с кейсом
        if (!errors.isEmpty()) {
            // A single error's own message is reused; otherwise only a count is given, such as "3
            // errors occurred", and the details stay in the causes.
            String reason = (errors.size() == 1 ? errors.get(0).getMessage() : (errors.size() + " errors occurred"));
            String msg = String.format("Case '%s' failed: %s%nLocation: %s%nArtifacts: %s%n", descriptor.getCaseName(), reason, descriptor.parametersDirectory.getCanonicalPath(), getTestArtifactsDirectory(descriptor.getCaseName()));
            throw new ComplexAssertionError(msg, errors);
        }
    }

    /**
     * Fails when the case declares neither an exception class nor a message pattern, because then
     * any exception is unexpected. The pattern is checked before the class.
     */
    public static void assertException(Throwable error, DataBaseTestDescriptor descriptor) {
        TestCaseDefinition testCaseDefinition = descriptor.testCaseDefinition;
        if ((testCaseDefinition == null) || ((testCaseDefinition.getExpectedExceptionClass() == null) && (testCaseDefinition.getErrorMessagePattern() == null))) {
            Assert.fail("Unexpected test execution error", error);
        }

        if (testCaseDefinition.getErrorMessagePattern() != null) {
            Assert.assertTrue(exceptionMessageMatches(testCaseDefinition.getErrorMessagePattern(), error), String.format("Expected error message <%s> but was <%s>", testCaseDefinition.getErrorMessagePattern(), (error != null ? error.getMessage() : null)));
        }
        // The class must match exactly: a subclass of the expected exception fails this check.
        if ((testCaseDefinition.getExpectedExceptionClass() != null) && !testCaseDefinition.getExpectedExceptionClass().equals(error.getClass())) {
            Assert.fail(String.format("Expected error class <%s> but was <%s>", testCaseDefinition.getExpectedExceptionClass().getName(), error.getClass().getName()), error);
        }
    }

    protected <TSD extends TestCaseDefinition> void executeMultipleSoapTestRequests(Dispatch<Source> dispatch, DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        // Runs every request file in the case folder, with no prefix filter.
        executeMultipleSoapTestRequests(dispatch, descriptor, null, false);
    }

    protected <TSD extends TestCaseDefinition> void executeMultipleSoapTestRequests(Dispatch<Source> dispatch, DataBaseTestDescriptor<TSD> descriptor, String fileNamePrefix, boolean notPrefix) throws Exception {
        // The regex must match the whole name, so it accepts only names ending in "request.xml".
        IOFileFilter requestFileFilter = new RegexFileFilter(".*" + Pattern.quote(REQUEST_XML));
        if (!StringUtils.isEmpty(fileNamePrefix)) {
            PrefixFileFilter prefixFilter = new PrefixFileFilter(fileNamePrefix);
            // With notPrefix set, the prefix excludes files instead: prefix "init_" skips
            // "init_request.xml" and keeps the rest.
            requestFileFilter = new AndFileFilter(requestFileFilter, (notPrefix ? new NotFileFilter(prefixFilter) : prefixFilter));
        }
        // A null folder filter makes FileUtils.listFiles look only at the case folder itself, not
        // its subfolders.
        List<File> requestFiles = Lists.newArrayList(FileUtils.listFiles(descriptor.parametersDirectory, requestFileFilter, null));
        if (!requestFiles.isEmpty()) {
            // File order is path-lexicographic, so "01_request.xml" runs before "02_request.xml".
            requestFiles.sort(Comparator.naturalOrder());
            ComplexAssertionError complexAssertionError = new ComplexAssertionError();
            for (File requestFile : requestFiles) {
                // "02_request.xml" gives prefix "02_", which the wrapper descriptor carries to
                // executeSoapTestRequest.
                String prefix = requestFile.getName().replace(REQUEST_XML, "");
                try {
                    executeSoapTestRequest(dispatch, new CustomSoapTestParametersDescriptor<>(descriptor, prefix));
                } catch (Throwable e) {
                    // Every request runs even after one fails. Errors are gathered and thrown
                    // together at the end.
                    complexAssertionError.addError(e);
                }
            }
            if (!complexAssertionError.getCauses().isEmpty()) {
                throw complexAssertionError;
            }
        }
    }

    /**
     * Returns true when the call succeeded and matched the response file. Returns false when an
     * error response was accepted, either matching the error-detail file or with no response file
     * present.
     */
    protected <TSD extends TestCaseDefinition> boolean executeSoapTestRequest(Dispatch<Source> dispatch, DataBaseTestDescriptor<TSD> descriptor) throws Exception {
        String casePath = descriptor.parametersDirectory.getCanonicalPath() + "/";

        String prefix = "";
        // Plain descriptors use an empty prefix, so the files are just "request.xml",
        // "response.xml" and "errorDetail.xml".
        if (descriptor instanceof CustomSoapTestParametersDescriptor) {
            prefix = ((CustomSoapTestParametersDescriptor) descriptor).getPrefix();
        }

        String requestFileName = casePath + prefix + REQUEST_XML;
        File responseFile = new File(casePath, prefix + RESPONSE_XML);
        String errorDetailFileName = casePath + prefix + ERROR_DETAIL_XML;
        boolean errorDetailsExists = new File(errorDetailFileName).exists();
        LOG.info("Executing soap request {}...", prefix + REQUEST_XML);
        Source requestSource = new StreamSource(new File(requestFileName));
        File artifactsDirectory = getTestArtifactsDirectory(descriptor.getCaseName());
        File xsltFile = TestHelper.findCommonTestFile(descriptor.parametersDirectory, TRANSFORM_XSLT);

        try {
            Source actualResponseSource = dispatch.invoke(requestSource);
            // A successful call is itself a failure when an error-detail file says an error was
            // expected.
            Assert.assertFalse(errorDetailsExists, "Error expected but request " + prefix + " was successfully processed");
            String actualResult = XMLUtils.extractContent(actualResponseSource);
            // сравниваем ответ сервиса с ожидаемым
            XmlHelper.xmlComparator(actualResult, responseFile, artifactsDirectory)
                    .xsltFile(xsltFile)
                    .xsltParams(createXsltParams())
                    .compare();
            return true;
        } catch (WebServiceException webEx) {
            if (errorDetailsExists) {
                String actualErrorDetailResult = null;
                String expectedErrorDetailResult = XMLUtils.extractContent(new StreamSource(errorDetailFileName));
                if (webEx instanceof SOAPFaultException) {
                    SOAPFaultException soapEx = (SOAPFaultException) webEx;
                    Assert.assertTrue(soapEx.getFault() != null, String.format("Запрос '%s'(%s) вернул неожиданный тип ошибки: %s", descriptor.getCaseName(), prefix, webEx.getMessage()));
                    // When the expected file mentions "faultcode", the whole SOAP fault element is
                    // compared; otherwise only its detail element.
                    if (expectedErrorDetailResult.contains("faultcode")) {
                        actualErrorDetailResult = XMLUtils.extractContent(new DOMSource(soapEx.getFault()));
                    } else {
                        Assert.assertTrue(soapEx.getFault().getDetail() != null, String.format("Запрос '%s'(%s) вернул неожиданный тип ошибки: %s", descriptor.getCaseName(), prefix, webEx.getMessage()));
                        actualErrorDetailResult = XMLUtils.extractContent(new DOMSource(soapEx.getFault().getDetail()));
                    }
                    // Written only for SOAP faults. The expected detail below is written in every
                    // error case, so both files can be compared after a failure.
                    XmlHelper.writeXMLArtifact(artifactsDirectory, actualErrorDetailResult, "actualErrorDetail.xml");
                }
                XmlHelper.writeXMLArtifact(artifactsDirectory, expectedErrorDetailResult, "expectedErrorDetail.xml");
                XmlHelper.assertXML(actualErrorDetailResult, expectedErrorDetailResult, true, String.format("Case '%s'(%s) failed. Реальная ошибка отличается от ожидаемой", descriptor.getCaseName(), prefix));
            }
            String message = String.format("Ожидалось успешное выполнение запроса, но запрос '%s'(%s) вернулся с ошибкой: %s", descriptor.getCaseName(), prefix, webEx.getMessage());
            // An error response with a response file present is logged as an error and fails on
            // the assertion below. Without a response file it is only logged at debug level and
            // accepted.
            if (responseFile.exists()) {
                LOG.error(message, webEx);
            } else {
                LOG.debug(String.format("Запрос '%s'(%s) вернулся с ошибкой: %s", descriptor.getCaseName(), prefix, webEx.getMessage()), webEx);
            }
            Assert.assertFalse(responseFile.exists(), message);
            return false;
        }
    }

    /**
     * Both parameters are formatted from a fresh Date on each call, using DateUtil's date-time and
     * date formats.
     */
    protected Map<String, String> createXsltParams() {
        Map<String, String> result = new HashMap<>();
        Date now = new Date();
        result.put("dateTime", DateUtil.formatDateTime(now));
        result.put("date", DateUtil.formatDate(now));
        return result;
    }

    protected static boolean exceptionMessageMatches(String expectedPattern, Throwable occurred) {
        String actualErrorMessage = (occurred != null ? occurred.getMessage() : null);
        if (actualErrorMessage == null) {
            // A null message matches only a null pattern. assertException passes a non-null
            // pattern, so a null message fails there.
            return expectedPattern == null;
        }
        // The pattern becomes a case-insensitive, dot-matches-newline regex with parentheses made
        // literal. "Value (x) .* invalid" matches "value (x) 42 is INVALID". Other regex
        // characters keep their meaning, and an exact text match is accepted first.
        String expectedRegex = "(?is)" + expectedPattern.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
        return actualErrorMessage.equals(expectedPattern) || actualErrorMessage.matches(expectedRegex);
    }

    /**
     * Copies every field of the parent descriptor and adds a request prefix, which
     * executeSoapTestRequest detects through instanceof.
     */
    public static class CustomSoapTestParametersDescriptor<TSD extends TestCaseDefinition> extends DataBaseTestDescriptor<TSD> {

        private final String prefix;

        public CustomSoapTestParametersDescriptor(DataBaseTestDescriptor<TSD> parent, String prefix) {
            super(parent.getCaseName(), parent.getCasePath(), parent.getSkipReason(), parent.parametersDirectory, parent.artifactsDirectory, parent.initialDataSet, parent.expectedDataSet, parent.validateQueries, parent.unexpectedError, parent.testCaseDefinition);
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }
}
