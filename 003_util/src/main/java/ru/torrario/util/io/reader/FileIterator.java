/*
 * Reads a text file line by line in the given charset, converts each line with the supplied
 * function and hands each non-null result to an event handler. The calls must come in order:
 * beforeIterate checks the file and opens the reader, processEvent drains all remaining lines, and
 * finallyIterate closes the reader and clears it.
 */
package ru.torrario.util.io.reader;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

public class FileIterator<T> implements EventIteratorCallback<EventHandler<T>> {
    private final File inputFile;
    private final String charset;
    private final Function<String, T> converter;
    private BufferedReader reader;

    public FileIterator(File inputFile, String charset, Function<String, T> converter) {
        this.inputFile = inputFile;
        this.charset = charset;
        this.converter = converter;
    }

    public void beforeIterate() throws Exception {
        // Preconditions.checkArgument throws IllegalArgumentException, so a missing or unreadable
        // file fails here before any stream is opened.
        Preconditions.checkArgument(inputFile.exists(), String.format("File %s not found", inputFile.getAbsoluteFile()));
        Preconditions.checkArgument(inputFile.canRead(), String.format("Can not read file %s", inputFile.getAbsoluteFile()));
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), charset));
    }

    @Override
    public void processEvent(EventHandler<T> event) throws Exception {
        String ln = null;
        while ((ln = reader.readLine()) != null) {
            T item = converter.apply(ln);
            // A null from the converter drops the line silently.
            if (item != null)
                event.processEvent(item);
        }
    }

    public void finallyIterate() {
        IOUtils.closeQuietly(reader);
        reader = null;
    }
}
