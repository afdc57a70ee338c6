package ru.torrario.util.io.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import ru.torrario.util.core.Cancellation;
import ru.torrario.util.core.Cancellations;
import ru.torrario.util.io.LineValidator;
import ru.torrario.util.io.RecordsCreator;

/**
 * Для чтения из файла
 *
 * @param <E> Тип представляемого набора данных (целевой тип записи)
 * @param <RC> Тип реализации RecordsCreator
 */
public class FileRecordsReader<E, RC extends RecordsCreator<E>> extends CancellableRecordsReaderTemplate<String, E, RC> {

    /**
     * @param pathToFile Полный путь к файлу
     * @param sourceDataEncoding Кодировка исходных данных
     * @param commentPrefix Префикс комментариев в исходных данных
     * @param essenceRecordsCreator Создатель преобразующий исходную посроку в сущность {@link E}
     */
    public FileRecordsReader(String pathToFile, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator) {
        // Without an explicit cancellation this uses Cancellations.never(), so hasNext depends
        // only on the data left.
        this(pathToFile, sourceDataEncoding, commentPrefix, essenceRecordsCreator, Cancellations.never());
    }

    public FileRecordsReader(String pathToFile, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator, Cancellation cancellation) {
        super(pathToFile, sourceDataEncoding, commentPrefix, essenceRecordsCreator, cancellation);
    }

    public FileRecordsReader(String pathToFile, Charset sourceDataEncoding, String commentPrefix, LineValidator lineValidator, RC essenceRecordsCreator, Cancellation cancellation) {
        super(pathToFile, sourceDataEncoding, commentPrefix, lineValidator, essenceRecordsCreator, cancellation);
    }

    @Override
    public String getSourceName() {
        // The path is returned exactly as given, not resolved to an absolute path.
        return resource;
    }

    /**
     * Existence is checked before readability because canRead is also false for a missing file. A
     * missing file must surface as FileNotFoundException, not a generic IOException.
     */
    protected File retrieveFileByName(String pathToFile) throws IOException {
        File file = new File(pathToFile);
        if (!file.exists()) throw new FileNotFoundException(String.format("File '%s' not found", pathToFile));
        if (!file.canRead()) throw new IOException(String.format("Not enough permition to read the file '%s'", pathToFile));
        return file;
    }

    @Override
    protected Reader createReader() throws Exception {
        // This runs lazily from the first hasNext, which wraps these exceptions in
        // RuntimeException.
        return new BufferedReader(new InputStreamReader(new FileInputStream(retrieveFileByName(resource)), sourceDataEncoding));
    }
}
