/*
 * Lets a Reader be used in a for-each loop over its lines. When a LineValidator is given, it
 * decides which lines are returned instead of LineIterator's default acceptance of every line.
 */
package ru.torrario.util.io.reader;

import java.io.Reader;
import java.util.Iterator;

import org.apache.commons.io.LineIterator;

import ru.torrario.util.io.LineValidator;

/**
 * Адаптер, предоставляющий доступ к данным посредством интерфейса {@link Reader} через протокол {@link Iterable}
 */
public class Reader2Iterable extends LineIterator implements Iterable<String> {

    private final LineValidator validator;

    public Reader2Iterable(Reader reader, LineValidator validator) {
        super(reader);
        this.validator = validator;
    }

    @Override
    protected boolean isValidLine(String line) {
        return validator == null ? super.isValidLine(line) : validator.isValidLine(line);
    }

    @Override
    public Iterator<String> iterator() {
        // Returns itself, so the lines can be iterated only once.
        return this;
    }
}
