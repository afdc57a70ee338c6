/*
 * Accepts a line only when it is non-null and has at least one character, so whitespace-only lines
 * still pass.
 */
package ru.torrario.util.io.validator;

import ru.torrario.util.io.LineValidator;

/**
 * Пропускает пустые строки
 */
public class EmptyLineValidator implements LineValidator {

    @Override
    public boolean isValidLine(String line) {
        return line != null && !line.isEmpty();
    }
}
