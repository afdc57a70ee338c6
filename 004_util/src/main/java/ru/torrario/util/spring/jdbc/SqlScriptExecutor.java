/*
 * Reads the resource named by the descriptor as UTF-8 and splits it into statements with Spring's
 * ScriptUtils. Each statement then runs in order through the given JdbcOperations. Two descriptor
 * flags control the outcome: one lets a missing script be skipped, the other lets failing
 * statements be logged and passed over.
 */
package ru.torrario.util.spring.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.datasource.init.CannotReadScriptException;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.util.StreamUtils;

/**
 * Выполняет SQL-скрипт, описанный {@link SqlScriptDescriptor}, оператор за оператором
 */
public abstract class SqlScriptExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(SqlScriptExecutor.class);

    /**
     * With an abstract class and a private constructor, no instance can be made; only the static
     * method is used.
     */
    private SqlScriptExecutor() {
    }

    public static void executeSqlScript(SqlScriptDescriptor script, JdbcOperations jdbcOperations) {
        Resource resource = script.getResource();
        // A missing resource is skipped only when continueOnMissing is set. Otherwise
        // getInputStream fails below and the IOException is rethrown as CannotReadScriptException.
        if (!resource.exists() && script.isContinueOnMissing()) {
            LOG.warn("Script '{}' is missing, skipped", resource);
            return;
        }
        String sql;
        try (InputStream in = resource.getInputStream()) {
            sql = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new CannotReadScriptException(new EncodedResource(resource), ex);
        }
        List<String> statements = new ArrayList<>();
        // Statements are cut at the descriptor's delimiter, and the list keeps their order in the
        // script.
        ScriptUtils.splitSqlScript(sql, script.getScriptDelimiter(), statements);
        LOG.info("Executing {} statements of script '{}'", statements.size(), resource);
        for (String statement : statements) {
            try {
                jdbcOperations.execute(statement);
            } catch (DataAccessException ex) {
                // Without continueOnError the first failure is rethrown and the remaining
                // statements are not run. Statements already executed are not undone here.
                if (!script.isContinueOnError()) throw ex;
                LOG.warn("Statement '{}' of script '{}' failed, skipped: {}", statement, resource, ex.getMessage());
            }
        }
    }
}
