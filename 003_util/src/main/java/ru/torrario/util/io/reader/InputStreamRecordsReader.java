/*
 * Reads records from an InputStream the caller has already opened, decoding it with the given
 * charset through a buffered reader that is created on the first hasNext. The four-argument
 * constructor passes Cancellations.never(). An InputStream carries no name, so getSourceName
 * always throws UnsupportedOperationException.
 */
package ru.torrario.util.io.reader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import ru.torrario.util.core.Cancellation;
import ru.torrario.util.core.Cancellations;
import ru.torrario.util.io.RecordsCreator;

public class InputStreamRecordsReader<E, RC extends RecordsCreator<E>> extends CancellableRecordsReaderTemplate<InputStream, E, RC> {

    public InputStreamRecordsReader(InputStream resource, Charset sourceDataEncoding, String commentPrefix, RC recordsCreator) {
        this(resource, sourceDataEncoding, commentPrefix, recordsCreator, Cancellations.never());
    }

    public InputStreamRecordsReader(InputStream resource, Charset sourceDataEncoding, String commentPrefix, RC recordsCreator, Cancellation cancellation) {
        super(resource, sourceDataEncoding, commentPrefix, recordsCreator, cancellation);
    }

    @Override
    protected Reader createReader() throws Exception {
        // The caller's stream is wrapped, not copied, so closing the line iterator through close
        // also closes that stream.
        return new BufferedReader(
            new InputStreamReader(resource, sourceDataEncoding)
        );
    }

    @Override
    public String getSourceName() {
        throw new UnsupportedOperationException("Not implement for InputStreamRecordsReader.");
    }
}
