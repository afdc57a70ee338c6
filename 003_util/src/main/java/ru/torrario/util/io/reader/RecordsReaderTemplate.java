package ru.torrario.util.io.reader;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.io.LineValidator;
import ru.torrario.util.io.RecordsCreator;
import ru.torrario.util.io.RecordsReader;
import ru.torrario.util.io.validator.CommentedLineValidator;
import ru.torrario.util.io.validator.CompositeLineValidator;
import ru.torrario.util.io.validator.EmptyLineValidator;

/**
 * Шаблонная реализация RecordsReader, предоставляющая методы для работы с получением из источника данных
 *
 * @param <R> Тип источника данных
 * @param <E> Тип представляемого набора данных (целевой тип записи)
 * @param <RC> Тип реализации RecordsCreator
 */
public abstract class RecordsReaderTemplate<R, E, RC extends RecordsCreator<E>> implements RecordsReader<E, RC> {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Размер блока по умолчанию
     */
    public static final int DEFAULT_BLOCK_SIZE = 1000;

    /**
     * Источник данных (файл, ссылка, поток)
     */
    protected R resource;

    /**
     * Кодировка исходных данных
     */
    protected final Charset sourceDataEncoding;

    /**
     * Префикс строк исходного набора, представляющих комментарии
     */
    protected final String comment;

    /**
     * Дополнительный валидатор строк
     */
    protected LineValidator lineValidator;

    /**
     * Предпочитаемый размер блоков для чтения
     */
    protected int blockSize;

    /**
     * Счетчик прочитанных и переданных записей
     */
    protected int read;

    /**
     * Created lazily on the first hasNext and reset to null by close. A later hasNext therefore
     * calls createReader and reopens the source.
     */
    private Reader2Iterable recordsIterator;

    private final RC recordsCreator;

    /**
     * @param resource           Источник данных
     * @param sourceDataEncoding Кодировка исходных данных
     * @param recordsCreator Создатель преобразующий исходную посроку в сущность {@link E}
     */
    protected RecordsReaderTemplate(R resource, Charset sourceDataEncoding, RC recordsCreator) {
        // The default comment prefix is "#". Lines starting with it are skipped.
        this(resource, sourceDataEncoding, "#", recordsCreator);
    }

    /**
     * @param resource           Источник данных
     * @param sourceDataEncoding Кодировка исходных данных
     * @param commentPrefix      Префикс комментариев в исходных данных
     * @param recordsCreator Создатель преобразующий исходную посроку в сущность {@link E}
     */
    protected RecordsReaderTemplate(@NonNull R resource, Charset sourceDataEncoding, String commentPrefix, RC recordsCreator) {
        this(resource, sourceDataEncoding, commentPrefix, null, recordsCreator);
    }

    /**
     * @param resource Источник данных
     * @param sourceDataEncoding Кодировка исходных данных
     * @param commentPrefix Префикс комментариев в исходных данных
     * @param lineValidator Валидатор для проверки строк
     * @param recordsCreator Создатель преобразующий исходную посроку в сущность {@link E}
     */
    protected RecordsReaderTemplate(@NonNull R resource, Charset sourceDataEncoding, String commentPrefix, LineValidator lineValidator, RC recordsCreator) {
        // A null resource is rejected at construction rather than at the first read.
        this.resource = resource;
        this.sourceDataEncoding = sourceDataEncoding;
        this.comment = commentPrefix;
        this.lineValidator = lineValidator;
        this.recordsCreator = recordsCreator;

        // Each reader starts with blocks of 1000 records until setBlockSize changes it.
        blockSize = DEFAULT_BLOCK_SIZE;
        read = 0;
    }

    @Override
    public RC getRecordsCreator() {
        return recordsCreator;
    }

    @Override
    public int getReaded() {
        return read;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public void setBlockSize(int blockSize) {
        // Zero and negative sizes are rejected; 1 is accepted.
        if (blockSize < 1) throw new IllegalArgumentException(String.format("Block size must great then '1', current value is %d", blockSize));
        this.blockSize = blockSize;
    }

    /**
     * Called only from hasNext, once per opening. Any exception it throws reaches callers wrapped
     * in RuntimeException.
     */
    protected abstract Reader createReader() throws Exception;

    @Override
    public boolean hasNext() {
        if (recordsIterator == null) {
            try {
                // Opening is wrapped because hasNext cannot throw checked exceptions.
                recordsIterator = IOUtils.iterate(createReader(), createValidator());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return recordsIterator.hasNext();
    }

    protected LineValidator createValidator() {
        // A null or empty prefix falls back to EmptyLineValidator. An extra validator is combined
        // after this one, not instead of it.
        final LineValidator firstValidator = comment != null && !comment.isEmpty() ? new CommentedLineValidator(comment) : new EmptyLineValidator();
        return lineValidator != null ? new CompositeLineValidator(Arrays.asList(firstValidator, lineValidator)) : firstValidator;
    }

    protected E createEssenceRecord(String line) throws IOException {
        return recordsCreator.createEssenceRecord(line);
    }

    @Override
    public List<E> next() {
        // Capacity is capped so a huge block size does not preallocate. For example, blockSize
        // 50000 gives an initial capacity of 1000.
        final List<E> essenceRecords = new ArrayList<E>(Math.min(DEFAULT_BLOCK_SIZE, blockSize));
        // hasNext is checked on every step, so the last block may be short. An exhausted source
        // yields an empty list.
        for (int i = 0; i < blockSize && hasNext(); i++) {
            try {
                // A conversion failure aborts the whole block. Records already converted in it are
                // lost, and read is not increased.
                essenceRecords.add(createEssenceRecord(recordsIterator.next()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Counts converted records, not raw or skipped lines.
        read += essenceRecords.size();
        return essenceRecords;
    }

    @Override
    public void close() {
        // Safe to call repeatedly; a second call finds the iterator already null.
        if (recordsIterator != null) recordsIterator.close();
        recordsIterator = null;
    }

    public void remove() {
        throw new UnsupportedOperationException("Not implement yet.");
    }
}
