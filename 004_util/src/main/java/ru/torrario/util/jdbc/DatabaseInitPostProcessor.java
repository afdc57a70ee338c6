/*
 * While the bean factory is being post-processed, this can drop and recreate a database schema by
 * running SQL scripts through Flyway's migration classes over one dedicated connection. The system
 * properties jdbc.create and jdbc.recreate choose the mode; the connection settings, script
 * locations and placeholder values come from the base class's resolution. afterPropertiesSet must
 * run first, because it fills the locations and the exclude pattern that executeScripts reads.
 * Scripts run in the numeric order of their name prefixes, and a script failure becomes a
 * BeanInitializationException.
 */
package ru.torrario.util.jdbc;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.googlecode.flyway.core.dbsupport.DbSupport;
import com.googlecode.flyway.core.dbsupport.DbSupportFactory;
import com.googlecode.flyway.core.migration.Migration;
import com.googlecode.flyway.core.migration.sql.PlaceholderReplacer;
import com.googlecode.flyway.core.migration.sql.SqlMigrationResolver;
import com.googlecode.flyway.core.util.jdbc.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DatabaseInitPostProcessor extends DatabasePostProcessor implements InitializingBean {

    public static final String JDBC_URL = "jdbc.url";
    public static final String JDBC_DBO_USERNAME = "jdbc.dbo.username";
    public static final String JDBC_DBO_PASSWORD = "jdbc.dbo.password";
    public static final String JDBC_CREATE = "jdbc.create";
    public static final String JDBC_RECREATE = "jdbc.recreate";

    // Time out in seconds
    private static final long DROP_TIME_OUT = 5;

    private static final String SQL_SCHEMA_LOCATION_INIT = "jdbc.schema.location.init";
    private static final String SQL_SCHEMA_LOCATION_DROP = "jdbc.schema.location.drop";
    private static final String SQL_EXCLUDE_PATTERN = "jdbc.schema.exclude";
    /**
     * A name must start with a number with at most one decimal part, then an underscore, and end
     * in .sql, in any case: "2_tables.sql" has order 2 and "1.5_seed.SQL" has order 1.5.
     */
    private static final Pattern SQL_ORDER_PATTERN = Pattern.compile("^(?<order>\\d+(\\.\\d+)??)_.*\\.sql$", Pattern.CASE_INSENSITIVE);

    private String[] initScriptLocations;
    private String[] dropScriptLocations;
    private Pattern sqlExcludePattern;

    /**
     * Uses find and returns NaN on no match; in executeScripts every script has already passed
     * matches, so NaN does not occur there. Parsing as Float makes "10_x.sql" sort after
     * "9_x.sql", while "1.10" and "1.1" tie.
     */
    private static Float extractSqlOrder(String script) {
        Matcher matcher = SQL_ORDER_PATTERN.matcher(script);
        if (matcher.find()) {
            return Float.valueOf(matcher.group("order"));
        } else {
            return Float.NaN;
        }
    }

    private void executeScripts(Connection connection, String[] locations, boolean failOnError, PlaceholderReplacer placeholder) throws SQLException {
        Collection<Migration> rawMigrations = Lists.newLinkedList();
        for (String location : locations) {
            // Scripts from every comma-separated location are pooled and read as UTF-8, with the
            // given PlaceholderReplacer applied.
            rawMigrations.addAll(new SqlMigrationResolver(location, placeholder, Charsets.UTF_8.name(), "", "").resolveMigrations());
        }

        // Keeps only scripts whose names fully match the order pattern and do not fully match the
        // optional exclude pattern, then sorts them ascending by order; the stream sort is stable,
        // so ties keep the order in which they were resolved.
        Collection<Migration> resultMigrations = rawMigrations.stream()
            .filter(((Predicate<Migration>) input -> SQL_ORDER_PATTERN.matcher(input.getScript()).matches())
                .and(input -> sqlExcludePattern == null
                    ||
                    !sqlExcludePattern.matcher(input.getScript()).matches()))
            .sorted((o1, o2) -> Float.compare(extractSqlOrder(o1.getScript()), extractSqlOrder(o2.getScript())))
            .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(resultMigrations)) {

            // DbSupport is created only when there is something to run, and each migration uses
            // its JdbcTemplate on this same connection.
            DbSupport dbSupport = DbSupportFactory.createDbSupport(connection);

            for (Migration migration : resultMigrations) {
                try {
                    migration.migrate(dbSupport.getJdbcTemplate(), dbSupport);
                } catch (Exception ex) {
                    // Both callers pass true, so the first failing script stops the run with an
                    // SQLException that names it. With false, the run would log and continue: the
                    // full stack at debug level, otherwise only the cause message at warn.
                    if (failOnError) {
                        throw new SQLException(String.format("Failed to execute script '%s'. Cause by: %s", migration.getScript(), ex.getMessage()), ex);
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Statement was skipped due to error", ex);
                        } else {
                            LOG.warn("Statement was skipped due to error: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                        }
                    }
                }
            }
        }
    }

    private void initializeDatabase(boolean doDrop) throws SQLException, InterruptedException {
        // Opens a fresh single-connection data source from jdbc.url, jdbc.dbo.username and
        // jdbc.dbo.password; each must resolve, or resolveVariable throws. Placeholders written as
        // ${key} are filled from resolveReplacements.
        DataSource dataSource = new SingleConnectionDataSource(resolveVariable(JDBC_URL), resolveVariable(JDBC_DBO_USERNAME), resolveVariable(JDBC_DBO_PASSWORD), false);
        PlaceholderReplacer placeholder = new PlaceholderReplacer(resolveReplacements(), "${", "}");

        Connection connection = dataSource.getConnection();
        // The connection is closed in finally, even when the drop or create scripts fail.
        try {
            if (doDrop) {
                dropDatabase(placeholder, connection);
            }
            createDatabase(placeholder, connection);
        } finally {
            JdbcUtils.closeConnection(connection);
        }
    }

    private void createDatabase(PlaceholderReplacer placeholder, Connection connection) throws SQLException {
        executeScripts(connection, initScriptLocations, true, placeholder);
    }

    private void dropDatabase(PlaceholderReplacer placeholder, Connection connection) throws SQLException, InterruptedException {
        // drop database with 5 sec. delay
        LOG.warn("--------------------------------------------------");
        LOG.warn("--------------------- WARNING! -------------------");
        LOG.warn("After {} seconds DATABASE SCHEMA will be RECREATED", DROP_TIME_OUT);
        LOG.warn("--------------------------------------------------");

        // The pause after the warning lets the process be stopped before the drop scripts run; an
        // interrupt here skips both drop and create.
        Thread.sleep(TimeUnit.SECONDS.toMillis(DROP_TIME_OUT));
        executeScripts(connection, dropScriptLocations, true, placeholder);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Boolean.valueOf is true only for "true", in any case. Neither flag does nothing; create
        // alone only creates; recreate alone drops, then creates; both set creates without
        // dropping, because create wins.
        boolean createFlag = Boolean.valueOf(System.getProperty(JDBC_CREATE, "false"));
        boolean recreateFlag = Boolean.valueOf(System.getProperty(JDBC_RECREATE, "false"));
        boolean doCreate = createFlag || recreateFlag;
        boolean doDrop = recreateFlag && !createFlag;

        if (doCreate) try {
            initializeDatabase(doDrop);
        } catch (InterruptedException ignored) {
            LOG.warn("Schema initialization interrupted");
        } catch (SQLException ex) {
            // Rethrown as a BeansException so that bean factory processing fails with the SQL
            // cause.
            throw new BeanInitializationException(ex.getMessage(), ex);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs whatever the flags say, so both location keys must resolve even when no create is
        // requested, or startup fails here.
        dropScriptLocations = resolveLocations(SQL_SCHEMA_LOCATION_DROP);
        initScriptLocations = resolveLocations(SQL_SCHEMA_LOCATION_INIT);

        // The exclude pattern is read only from system properties, not from the replacements; a
        // blank value means no exclusion.
        String exclude = System.getProperty(SQL_EXCLUDE_PATTERN, null);
        if (StringUtils.hasText(exclude)) {
            sqlExcludePattern = Pattern.compile(exclude, Pattern.CASE_INSENSITIVE);
        } else {
            sqlExcludePattern = null;
        }
    }

}
