/*
 * Creates a fresh H2 in-memory database under the given name, loads the classpath properties.sql
 * script into it, and returns a DataSource for it.
 */
package ru.torrario.util.config;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * An in-memory H2 database holding the table of the shipped schema.
 */
public final class TestDataBase {

    private TestDataBase() {
    }

    public static DataSource create(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes.
        // NON_KEYWORDS=VALUE lets H2 accept "value" as a column name.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
        try (java.sql.Connection connection = dataSource.getConnection()) {
            // Dropping the table first gives an empty table even when the same database name is
            // reused within one JVM.
            connection.createStatement().execute("drop table if exists properties");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("ru/torrario/util/config/db/properties.sql"));
        }
        return dataSource;
    }
}
