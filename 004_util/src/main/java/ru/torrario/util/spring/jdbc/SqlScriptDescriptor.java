/*
 * Holds settings for one SQL script resource: its script delimiter, flags for continuing on error
 * and on a missing resource, and an Ordered position. Resource, delimiter and continueOnError are
 * fixed at construction. continueOnMissing and order can be changed later through setters.
 */
package ru.torrario.util.spring.jdbc;

import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;

public class SqlScriptDescriptor implements Ordered {

    private final Resource resource;
    private final char scriptDelimiter;
    private final boolean continueOnError;

    private boolean continueOnMissing;
    /**
     * Under Spring's OrderComparator, lower values sort first.
     */
    private int order;

    /**
     * Uses ';' as the delimiter and false for continueOnError.
     */
    public SqlScriptDescriptor(Resource resource) {
        this(resource, ';');
    }

    public SqlScriptDescriptor(Resource resource, char scriptDelimiter) {
        this(resource, scriptDelimiter, false);
    }

    public SqlScriptDescriptor(Resource resource, boolean continueOnError) {
        this(resource, ';', continueOnError);
    }

    /**
     * All constructors end here; continueOnMissing starts false and order starts at 0.
     */
    public SqlScriptDescriptor(Resource resource, char scriptDelimiter, boolean continueOnError) {
        this.resource = resource;
        this.scriptDelimiter = scriptDelimiter;
        this.continueOnError = continueOnError;
        this.continueOnMissing = false;
        order = 0;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Resource getResource() {
        return resource;
    }

    public char getScriptDelimiter() {
        return scriptDelimiter;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public boolean isContinueOnMissing() {
        return continueOnMissing;
    }

    public void setContinueOnMissing(boolean continueOnMissing) {
        this.continueOnMissing = continueOnMissing;
    }

    @Override
    public String toString() {
        // The resource appears through its own toString, and each value is quoted so that an empty
        // or blank one stays visible.
        return new StringBuilder()
                .append("Resource: '").append(resource).append("', ")
                .append("ScriptDelimiter: '").append(scriptDelimiter).append("', ")
                .append("ContinueOnError: '").append(continueOnError).append("', ")
                .append("ContinueOnMissing: '").append(continueOnMissing).append("'")
                .toString();
    }
}
