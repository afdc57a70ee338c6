/*
 * Wraps another RecordsReader and keeps only records that pass a predicate, transforming each kept
 * record with a function that defaults to identity. Kept records are re-packed into blocks of the
 * wrapped reader's block size. Records beyond the current block are held in unprocessed and
 * returned first by the next call. Block size, source name and creator are delegated, but the read
 * count includes only records returned after filtering.
 */
package ru.torrario.util.io.reader;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torrario.util.io.RecordsCreator;
import ru.torrario.util.io.RecordsReader;

public class FilteringRecordsReader<E, RC extends RecordsCreator<E>> implements RecordsReader<E, RC> {

    private final RecordsReader<E, RC> reader;
    private final Predicate<E> predicate;
    private final Function<E, E> function;
    private int read;
    private List<E> unprocessed;

    public FilteringRecordsReader(RecordsReader<E, RC> reader, Predicate<E> predicate) {
        this(reader, predicate, Functions.<E>identity());
    }

    public FilteringRecordsReader(RecordsReader<E, RC> reader, Predicate<E> predicate, Function<E, E> function) {
        this.reader = reader;
        this.predicate = predicate;
        this.function = function;
    }

    @Override
    public RC getRecordsCreator() {
        return reader.getRecordsCreator();
    }

    @Override
    public String getSourceName() {
        return reader.getSourceName();
    }

    @Override
    public int getBlockSize() {
        return reader.getBlockSize();
    }

    @Override
    public void setBlockSize(int blockSize) {
        reader.setBlockSize(blockSize);
    }

    @Override
    public int getReaded() {
        return read;
    }

    @Override
    public boolean hasNext() {
        // Pulls underlying blocks until at least one record passes or the source runs out, storing
        // the passing records in unprocessed so next does not redo the work. A non-null
        // unprocessed therefore always holds at least one record.
        if (unprocessed != null) return true;
        List<E> toPostpone = new LinkedList<E>();
        for (; toPostpone.isEmpty() && reader.hasNext(); ) {
            for (E record : reader.next()) {
                if (predicate.apply(record)) toPostpone.add(function.apply(record));
            }
        }
        unprocessed = !toPostpone.isEmpty() ? toPostpone : null;
        return !toPostpone.isEmpty();
    }

    @Override
    public List<E> next() {
        List<E> result = new LinkedList<E>();
        List<E> toPostpone = new LinkedList<E>();
        final int blockSize = getBlockSize();
        if (unprocessed != null) {
            for (E record : unprocessed) {
                if (result.size() < blockSize) result.add(record);
                else toPostpone.add(record);
            }
        }
        // Example: with block size 3, unprocessed holding 2 records and an underlying block
        // yielding 4 passing records, result takes the 2 plus 1 new record, and the other 3 become
        // unprocessed.
        for (; result.size() < blockSize && reader.hasNext(); ) {
            for (E record : reader.next()) {
                if (predicate.apply(record)) {
                    E transformed = function.apply(record);
                    if (result.size() < blockSize) result.add(transformed);
                    else toPostpone.add(transformed);
                }
            }
        }
        unprocessed = !toPostpone.isEmpty() ? toPostpone : null;
        read += result.size();
        return result;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public void remove() {
        throw new UnsupportedOperationException("Not implement yet.");
    }
}
