package ru.torrario.util.test;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.dbunit.database.IMetadataHandler;
import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Listeners;

import ru.torrario.util.spring.jdbc.SqlScriptDescriptor;
import ru.torrario.util.spring.jdbc.SqlScriptExecutor;
import ru.torrario.util.test.database.DataBaseTestDescriptor;
import ru.torrario.util.test.extension.UniqueNameTestExecutionListener;
import ru.torrario.util.test.extension.jira.JiraTestExecutionListener;
import ru.torrario.util.test.integration.JobDescriptor;
import ru.torrario.util.test.integration.JobExecutorsBeanFactory;
import ru.torrario.util.test.integration.TestCaseDescriptor;
import ru.torrario.util.test.integration.TestSession;
import ru.torrario.util.test.support.TestHelper;

/**
 * Класс для проведения интеграционных тестов и расширения заданий интеграции
 * @param <D> Тип дескриптора тест-кейса
 * @param <S> Тип используемой сессии для работы с заданиями интеграции
 */
@Listeners({UniqueNameTestExecutionListener.class, JiraTestExecutionListener.class})
public abstract class IntegrationContextTests<D extends TestCaseDescriptor, S extends TestSession> extends DataBaseContextTests implements ITestCaseExecutor {

    // Bean names looked up in the application context. The job names also serve as prefixes
    // combined with the case path segments.
    private static final String PREPARE_DATABASE_BEANNAME = "prepareDataBaseResources";
    private static final String PREPARE_JOBS_BEANNAME = "prepareJobs";
    private static final String JOBS_DESCRIPTORS_BEANNAME = "jobsDescriptors";

    protected JdbcTemplate jdbcTemplate;
    protected D testCaseDescriptor;
    protected JobExecutorsBeanFactory jobExecutorsBeanFactory;

    /**
     * Хук для авторезолвинга {@link JdbcTemplate}
     * @param jdbcTemplate
     */
    @Resource(name = "jdbcTemplate")
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Хук для авторезолвинга {@link TestCaseDescriptor}
     * @param testCaseDescriptor
     */
    @Resource(name = "testCaseDescriptor")
    public void setTestCaseDescriptor(D testCaseDescriptor) {
        this.testCaseDescriptor = testCaseDescriptor;
    }

    /**
     * Хук для авторезолвинга {@link JobExecutorsBeanFactory}
     * @param jobExecutorsBeanFactory
     */
    @Resource(name = "jobExecutorsBeanFactory")
    public void setJobExecutorsBeanFactory(JobExecutorsBeanFactory jobExecutorsBeanFactory) {
        this.jobExecutorsBeanFactory = jobExecutorsBeanFactory;
    }

    /**
     * Получение пути к файлу, содержащий описания теста
     * @return путь к файлу, содержащий описания теста
     */
    protected abstract String getPathToSuite();

    /**
     * Получение данных для запуска теста
     * Интеграция механизма DataProvider от TestNG
     * @return Источник данных для запуска теста
     * @throws Exception .
     */
    @DataProvider
    protected Iterator<Object[]> createTestCases() throws Exception {
        // The suite path comes from the subclass; the case and data set filters are built by
        // TestHelper. The last argument is null.
        return createTestCases(getPathToSuite(),
                TestHelper.buildTestCasesFilter(),
                TestHelper.buildDataSetStartFilter(),
                TestHelper.buildDataSetEndFilter(),
                TestHelper.VALIDATE_QUERY,
                null);
    }

    /**
     * {@inheritDoc}
     * Переопределенный способ получения {@link IDataTypeFactory}
     * @return Фабрика типов из тест-кейса
     */
    @Override
    protected IDataTypeFactory getBaseDataTypeFactory() throws Exception {
        // A new instance is created on every call from the class named in the test case
        // descriptor. A class that does not implement IDataTypeFactory fails here with
        // ClassCastException.
        return (IDataTypeFactory) testCaseDescriptor.getDataTypeFactory().newInstance();
    }

    /**
     * {@inheritDoc}
     * Переопределенный способ получения допустимой погрешности для колонок с временными метками
     * @return Допустимая погрешность
     */
    @Override
    protected int getTimestampColumnsTolerance() {
        // Zero tolerance means timestamp columns must match exactly. The tolerant column set below
        // is empty anyway.
        return 0;
    }

    /**
     * {@inheritDoc}
     * Переопределенный способ получения набора колонок, которые следует рассматривать с учетом погрешности
     * @return Набор колонок, которые следует рассматривать с учетом погрешности
     */
    @Override
    protected Set<String> getTolerantTimestampColumns() {
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     * Получения {@link IMetadataHandler} для работы с таблицами
     * @return {@link IMetadataHandler} для работы с таблицами
     * @throws Exception При возникновении ошибок при создании объекта
     */
    @Override
    protected IMetadataHandler getMetadataHandler() throws Exception {
        // A fresh instance is created on each call, and the same cast rule as for the data type
        // factory applies.
        return (IMetadataHandler) testCaseDescriptor.getMetadataHandler().newInstance();
    }

    /**
     * {@inheritDoc}
     * Получение имени БД
     * @return Имя БД
     */
    @Override
    protected String getSchemaName() {
        return testCaseDescriptor.getSchemaName();
    }

    /**
     * {@inheritDoc}
     * Модифицированный способ подготовки БД
     * @param dataSource {@link DataSource} для взаимодейсвтя с БД
     * @throws Exception
     */
    @Override
    protected void prepareDataBase(DataSource dataSource) throws Exception {
        // The script bean is optional; without it the database is left untouched. Scripts run
        // through jdbcTemplate in the collection's iteration order, so the template must already
        // be injected. Elements are not type-checked until the loop casts them.
        if (applicationContext.containsBean(PREPARE_DATABASE_BEANNAME)) {
            Collection<SqlScriptDescriptor> prepareSqlScripts = applicationContext.getBean(PREPARE_DATABASE_BEANNAME, Collection.class);
            for (SqlScriptDescriptor sqlScript : prepareSqlScripts) {
                SqlScriptExecutor.executeSqlScript(sqlScript, jdbcTemplate);
            }
        }
    }

    /**
     * Получение списка заданий для проведения теста
     * @param prefix Префикс для наименования спринга бина
     * @param descriptor Описатель уникального кейса теста
     * @return Список заданий для проведения теста
     * @throws Exception .
     */
    protected Collection<JobDescriptor> loadJobDescriptors(String prefix, DataBaseTestDescriptor descriptor) throws Exception {
        // The case path is split on "/" with empty tokens dropped, e.g. "suite/case1" gives
        // ["suite", "case1"]. These segments and the prefix select the bean. The result may be
        // null, and callers check for that.
        return TestHelper.loadBean(applicationContext, Collection.class, prefix, StringUtils.tokenizeToStringArray(descriptor.getCasePath(), "/"));
    }

    /**
     * Создание сессии для работы с заданиями
     * @param descriptor Описатель уникального кейса теста
     * @return Объект сессии для проведения теста
     * @throws Exception .
     */
    protected abstract S createSession(DataBaseTestDescriptor descriptor) throws Exception;

    /**
     * Освобождение сессии
     * @param descriptor Описатель уникального кейса теста тест-метода
     * @param session Сессия для работы с заданиями
     * @throws Exception
     */
    protected abstract void disposeSession(DataBaseTestDescriptor descriptor, S session) throws Exception;

    /**
     * Запуск заданий для теста
     * @param testDescriptor Описатель уникального кейса теста тест-метода
     * @param jobDescriptors Список заданий
     * @param session Сессия для работы с заданиями
     */
    protected void executeJobs(DataBaseTestDescriptor testDescriptor, Collection<JobDescriptor> jobDescriptors, S session) {
        // Jobs run one after another in collection order. The executor is chosen by the
        // descriptor's runtime class. An exception from one job skips all remaining jobs.
        for (JobDescriptor jobDescriptor : jobDescriptors) {
            LOG.info("Executing " + jobDescriptor);
            jobExecutorsBeanFactory.<JobDescriptor>getJobExecutorFor(jobDescriptor.getClass()).execute(testDescriptor, jobDescriptor, session);
        }
    }

    /**
     * Способ запуска теста
     * @param testDescriptor TestNG описатель данных теста
     */
    @Override
    public void executeTestMethod(DataBaseTestDescriptor testDescriptor) throws Exception {
        // Получаем список задач подготовки
        Collection<JobDescriptor> prepareJobDescriptors = loadJobDescriptors(PREPARE_JOBS_BEANNAME, testDescriptor);
        // A case without its own preparation jobs falls back to the shared prepareJobs bean. The
        // main jobs have no such fallback.
        if (prepareJobDescriptors == null) prepareJobDescriptors = TestHelper.loadBean(applicationContext, Collection.class, PREPARE_JOBS_BEANNAME);

        // Получаем список задач
        Collection<JobDescriptor> jobDescriptors = loadJobDescriptors(JOBS_DESCRIPTORS_BEANNAME, testDescriptor);

        // The session is created only after both lookups, so a failing lookup leaves no session to
        // dispose.
        S session = createSession(testDescriptor);
        // The fixed order is preparation jobs, the before hook, main jobs, then the after hook. A
        // null job list skips only that stage; the hooks still run.
        try {
            // Исполнение задач подготовки
            if (prepareJobDescriptors != null)
                executeJobs(testDescriptor, prepareJobDescriptors, session);

            executeBeforeJobs(testDescriptor);

            // Исполнение задач
            if (jobDescriptors != null)
                executeJobs(testDescriptor, jobDescriptors, session);

            executeAfterJobs(testDescriptor);
        } finally {
            // The session is disposed even when a job or hook throws. An exception thrown here
            // replaces the original one.
            disposeSession(testDescriptor, session);
        }
}

    /**
     * Дополнительные действия, выполняемые до непосредственного исполнения заданий
     * @param testDescriptor TestNG описатель данных теста
     * @throws Exception
     */
    protected void executeBeforeJobs(DataBaseTestDescriptor testDescriptor) throws Exception {

    }

    /**
     * Дополнительные действия, выполняемые после исполнения заданий
     * @param testDescriptor TestNG описатель данных теста
     * @throws Exception
     */
    protected void executeAfterJobs(DataBaseTestDescriptor testDescriptor) throws Exception {

    }
}
