/*
 * Stores configuration properties as rows of name, value, type and source in one database table,
 * and serves reads, adds, changes and removals through a JdbcTemplate. afterPropertiesSet must run
 * after the table name is set and before any query, because it builds the five SQL strings by
 * putting the table name into templates; until then the query fields are null. Reads go through
 * get, which maps rows with POJO_ROW_MAPPER and turns the stored type name back into a Class. The
 * list methods first fetch names and then call get once per name. Writes first look up the current
 * row to require that it exists or is absent.
 */
package ru.torrario.util.config.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.torrario.util.config.ConfigurationPropertiesService;
import ru.torrario.util.config.ConfigurationProperty;
import ru.torrario.util.config.exception.NoSuchPropertyException;
import ru.torrario.util.config.exception.PropertyDuplicateException;
import ru.torrario.util.config.exception.PropertyModifyException;
import ru.torrario.util.core.EqualsUtil;
import ru.torrario.util.core.FormatUtil;
import ru.torrario.util.core.Pair;
import ru.torrario.util.spring.Assert;

/**
 * Use as local JDBC configuration property store
 *
 */
public class DBPropertiesService implements ConfigurationPropertiesService, InitializingBean {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private static final String DEFAULT_TABLE_NAME = "properties";
    private static final String TABLE_PLACEHOLDER = "${table_name}";

    /**
     * The placeholder passes through String.format unchanged and is replaced by tableName only in
     * afterPropertiesSet, so the table name becomes part of the SQL text; the ? marks are bound on
     * each call by JdbcTemplate.
     */
    private static final String SELECT_QUERY_TEMPLATE = String.format("select name, value, type, source from %s where name = ?", TABLE_PLACEHOLDER);
    private static final String SELECT_ALL_QUERY_TEMPLATE = String.format("select name, value, type, source from %s order by source, name", TABLE_PLACEHOLDER);
    private static final String UPDATE_QUERY_TEMPLATE = String.format("update %s set value = ?, type =?, source = ? where name = ?", TABLE_PLACEHOLDER);
    private static final String CREATE_QUERY_TEMPLATE = String.format("insert into %s(name, value, type, source) values(?, ?, ?, ?)", TABLE_PLACEHOLDER);
    private static final String DELETE_QUERY_TEMPLATE = String.format("delete from %s where name = ?", TABLE_PLACEHOLDER);

    private ConversionService conversionService;
    private JdbcTemplate jdbcTemplate;
    // Table for JDBC backend store (optional)
    private String tableName = DEFAULT_TABLE_NAME;

    /**
     * These five are built from the templates in afterPropertiesSet and stay null until it runs.
     */
    private String selectQuery;
    private String selectAllQuery;
    private String updateQuery;
    private String createQuery;
    private String deleteQuery;

    /**
     * Wraps the DataSource in a new JdbcTemplate, so whichever of the two setters is called last
     * decides the template used.
     */
    public void setDataSource(DataSource dataSource) {
        setJdbcTemplate(new JdbcTemplate(dataSource));
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setConversionService(ConversionService conversionService) {
        this.conversionService = conversionService;
    }

    /**
     * Takes effect only if set before afterPropertiesSet, since the queries are built once there.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public List<ConfigurationProperty> getAll() {
        // Runs one query for the names and then one select per name, so n properties cost n+1
        // queries; a row deleted between the two steps makes get return null, and that row is
        // skipped. The order follows selectAllQuery: by source, then by name.
        List<String> names = getPropertiesNames();
        List<ConfigurationProperty> result = new ArrayList<>(names.size());

        for (String name : names) {
            ConfigurationProperty configurationProperty = get(name);
            if (configurationProperty != null) {
                result.add(configurationProperty);
            }
        }
        return result;
    }

    @Override
    public List<String> getPropertiesNames() {
        return jdbcTemplate.query(selectAllQuery, NAME_ROW_MAPPER);
    }

    @Override
    public ConfigurationProperty get(String propertyName) {
        // A null or empty name fails this Assert before any query runs, because
        // StringUtils.isEmpty is true for both.
        Assert.isTrue(!StringUtils.isEmpty(propertyName), "Configuration property name must not be empty");
        List<ConfigurationProperty> results = jdbcTemplate.query(selectQuery, POJO_ROW_MAPPER, propertyName);
        // No row gives null; if several rows share the name, only the first one returned is used.
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    @Override
    public List<ConfigurationProperty> getBySource(String source) {
        Assert.isTrue(!StringUtils.isEmpty(source), "Configuration property source name must not be empty");
        List<ConfigurationProperty> result = new LinkedList<>();
        // Loads every property and filters in memory by an exact, case-sensitive match on source;
        // a stored null source never matches, because equals is called on the argument.
        for (String name : getPropertiesNames()) {
            ConfigurationProperty configurationProperty = get(name);
            if ((configurationProperty != null) && (source.equals(configurationProperty.getSource()))) {
                result.add(configurationProperty);
            }
        }
        return result;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Throwable.class})
    public Pair<ConfigurationProperty, ConfigurationProperty> change(ConfigurationProperty newProperty) throws NoSuchPropertyException, PropertyModifyException {
        // Delegates to the list form and returns null when the value did not change, because the
        // list form records only real changes.
        List<Pair<ConfigurationProperty, ConfigurationProperty>> changed = change(Arrays.asList(newProperty));

        return changed.isEmpty() ? null : changed.get(0);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Throwable.class})
    public List<Pair<ConfigurationProperty, ConfigurationProperty>> change(List<ConfigurationProperty> newValues) throws NoSuchPropertyException, PropertyModifyException {
        // For each item, in list order, the stored row must exist (otherwise
        // NoSuchPropertyException). The stored type is kept, and the new raw value must convert to
        // it. The row is written only if the string form of the value differs. The returned list
        // holds (old, reloaded) pairs for changed properties only. Under the declared transaction,
        // a failure on a later item also rolls back updates already made for earlier items.
        List<Pair<ConfigurationProperty, ConfigurationProperty>> old2newProperties = new ArrayList<>(newValues.size());

        if (!newValues.isEmpty()) {
            for (ConfigurationProperty newProperty : newValues) {
                String propertyName = newProperty.getName();
                // This string form is what is compared and stored; the conversion check below uses
                // the raw value instead.
                String newPropertyValue = FormatUtil.parseString(newProperty.getValue());
                ConfigurationProperty oldProperty = get(propertyName);

                Assert.isTrue(oldProperty != null, String.format("Configuration property with name '%s' not found. Use add method instead", newProperty.getName()), NoSuchPropertyException.class);

                Class<?> propertyValueType = oldProperty.getType();
                // A null source on the request keeps the stored source, so a caller can change
                // only the value.
                String source = newProperty.getSource() == null ? oldProperty.getSource() : newProperty.getSource();

                // Check if value property processable
                if (propertyValueType != null) try {
                    conversionService.convert(newProperty.getValue(), propertyValueType);
                } catch (ConversionException ex) {
                    throw new PropertyModifyException(String.format("Can not convert new property '%s' value '%s' to old type '%s': %s",
                            propertyName, newPropertyValue, propertyValueType.getName(), ex.getMessage()), ex);
                }

                // Only the value is compared, so a request whose value is unchanged writes nothing
                // even if its source differs.
                if (!EqualsUtil.equals(newPropertyValue, oldProperty.getValue())) {
                    LOG.info(String.format("Update property '%s' from value '%s' to '%s'", newProperty.getName(), oldProperty.getValue(), newPropertyValue));

                    // The type always comes from the stored row; any type carried by newProperty
                    // is ignored.
                    ConfigurationProperty update = new ConfigurationProperty(newProperty.getName(), newPropertyValue, source, propertyValueType);

                    jdbcTemplate.update(
                            updateQuery, update.getValue(),
                            propertyValueType != null ? propertyValueType.getName() : null,
                            update.getSource(), update.getName()
                    );
                    // The row is read back after the update, so the second element of the pair
                    // shows what the database now holds.
                    old2newProperties.add(Pair.valueOf(oldProperty, get(propertyName)));
                }
            }
        }
        return old2newProperties;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Throwable.class})
    public ConfigurationProperty add(ConfigurationProperty property) throws PropertyDuplicateException {
        // Fails with PropertyDuplicateException if the name already exists. Unlike change, no
        // conversion check is made: the value is stored as given, and the type is stored by class
        // name (null when untyped).
        String propertyName = property.getName();
        ConfigurationProperty oldProperty = get(propertyName);

        Assert.isTrue(oldProperty == null, String.format("Configuration property '%s' already exists. Use change method instead", property.getName()), PropertyDuplicateException.class);

        Class<?> propertyValueType = property.getType();
        jdbcTemplate.update(
                createQuery, propertyName, property.getValue(),
                propertyValueType != null ? propertyValueType.getName() : null,
                property.getSource()
        );
        // Returns the row read back from the table rather than the argument.
        return get(propertyName);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {Throwable.class})
    public ConfigurationProperty remove(String propertyName) throws NoSuchPropertyException {
        // Returns the row as it was before deletion; an unknown name raises
        // NoSuchPropertyException.
        ConfigurationProperty oldProperty = get(propertyName);

        Assert.isTrue(oldProperty != null, String.format("Configuration property with name '%s' not found", propertyName), NoSuchPropertyException.class);

        jdbcTemplate.update(deleteQuery, propertyName);
        return oldProperty;
    }

    @Override
    public void refresh() { }

    @Override
    public void afterPropertiesSet() throws Exception {
        // String.replace changes every occurrence of the placeholder, so with the default name
        // "properties" the result is, for example, "delete from properties where name = ?".
        selectQuery = SELECT_QUERY_TEMPLATE.replace(TABLE_PLACEHOLDER, tableName);
        selectAllQuery = SELECT_ALL_QUERY_TEMPLATE.replace(TABLE_PLACEHOLDER, tableName);
        updateQuery = UPDATE_QUERY_TEMPLATE.replace(TABLE_PLACEHOLDER, tableName);
        createQuery = CREATE_QUERY_TEMPLATE.replace(TABLE_PLACEHOLDER, tableName);
        deleteQuery = DELETE_QUERY_TEMPLATE.replace(TABLE_PLACEHOLDER, tableName);
    }

    /**
     * The type column holds a class name loaded with Class.forName, for example
     * "java.lang.Integer" gives Integer.class, and null means untyped. A name that cannot be
     * loaded throws IllegalArgumentException, which aborts the whole query, not only that row.
     */
    private static final RowMapper<ConfigurationProperty> POJO_ROW_MAPPER = new RowMapper<ConfigurationProperty>() {

        @Override
        public ConfigurationProperty mapRow(ResultSet rs, int rowNum) throws SQLException {
            String propertyName = rs.getString("name");
            String propertyValue = rs.getString("value");
            String propertyValueType = rs.getString("type");
            String propertySource = rs.getString("source");

            try {
                return new ConfigurationProperty(propertyName, propertyValue, propertySource, propertyValueType != null ? Class.forName(propertyValueType) : null);
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException(String.format("Configuration property '%s' has unsupported type '%s'", propertyName, propertyValueType));
            }
        }
    };

    /**
     * Reads only the name column, so getPropertiesNames keeps the source-then-name order of
     * selectAllQuery.
     */
    private static final RowMapper<String> NAME_ROW_MAPPER = new RowMapper<String>() {

        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString("name");
        }
    };

}
