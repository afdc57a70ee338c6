/*
 * Accepts a line only if every validator in the list accepts it, checking in list order and
 * stopping at the first rejection.
 */
package ru.torrario.util.io.validator;

import java.util.List;

import ru.torrario.util.io.LineValidator;

public class CompositeLineValidator implements LineValidator {

    private final List<LineValidator> validators;

    @Override
    public boolean isValidLine(final String line) {
        // With an empty list every line is accepted.
        return validators.stream().allMatch(v -> v.isValidLine(line));
    }

    public CompositeLineValidator(List<LineValidator> validators) {
        this.validators = validators;
    }
}
