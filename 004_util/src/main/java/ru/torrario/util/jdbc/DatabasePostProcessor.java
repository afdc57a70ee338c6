/*
 * Base for bean-factory post-processors that need database settings. Each key is looked up first
 * as a JVM system property and then in the injected schemaReplacements, and a key found in neither
 * is an error. PriorityOrdered with a configurable order (default 0) puts these processors ahead
 * of ordinary ones.
 */
package ru.torrario.util.jdbc;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.StringUtils;

public abstract class DatabasePostProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());
    protected static final String SQL_SCHEMA_TYPE = "jdbc.schema.type";

    private int order = 0;
    private Properties schemaReplacements;

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSchemaReplacements(Properties schemaReplacements) {
        this.schemaReplacements = schemaReplacements;
    }

    protected String resolveVariable(String key) {
        // setSchemaReplacements must have been called first. A system property overrides the same
        // key in the replacements, and a key found in neither raises
        // BeanDefinitionValidationException.
        String result = System.getProperty(key, schemaReplacements.getProperty(key));
        if (result != null) {
            return result;
        } else {
            throw new BeanDefinitionValidationException(String.format("Unresolved replacement key '%s'", key));
        }
    }

    protected String[] resolveLocations(String key) {
        // Spring's tokenizer trims the tokens and drops empty ones, so "a, b,,c" gives ["a", "b",
        // "c"].
        return StringUtils.tokenizeToStringArray(resolveVariable(key), ",");
    }

    protected Map<String, String> resolveReplacements() {
        ImmutableMap.Builder<String, String> result = ImmutableMap.builder();

        // The keys come only from schemaReplacements, but each value can still be overridden by a
        // system property of the same name; the map is immutable.
        for (String key : schemaReplacements.stringPropertyNames()) {
            result.put(key, resolveVariable(key));
        }

        return result.build();
    }

}
