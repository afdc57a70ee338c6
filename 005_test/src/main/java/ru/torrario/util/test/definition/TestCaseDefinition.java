/*
 * Describes what a test case expects: an exception class or a message pattern, and a map of named
 * flags. Lombok generates the no-argument constructor and public accessors. An exception counts as
 * expected when either the class or the pattern is set.
 */
package ru.torrario.util.test.definition;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@NoArgsConstructor
@Setter(AccessLevel.PUBLIC) @Getter(AccessLevel.PUBLIC)
public class TestCaseDefinition {

    private Class<? extends Throwable> expectedExceptionClass;
    private String errorMessagePattern;
    private Map<String, Boolean> flags;

    public TestCaseDefinition(Class<? extends Throwable> expectedExceptionClass) {
        this.expectedExceptionClass = expectedExceptionClass;
    }

    public boolean isExceptionExpected() {
        return (expectedExceptionClass != null) || (errorMessagePattern != null);
    }

    public boolean useCommonExceptionCheck() {
        return true;
    }

    public boolean isFlagActivated(@NonNull String flagName) {
        // A missing map, an absent flag or a false value all count as not activated; only
        // Boolean.TRUE activates.
        Boolean installedFlag = flags != null ? flags.get(flagName) : null;
        return Boolean.TRUE.equals(installedFlag);
    }
}
