/*
 * Reads records from a URL by opening a connection on the first hasNext and decoding the response
 * body with the given charset, or with the platform default when the charset is null. The source
 * name is the URL's string form, and the four-argument constructor passes Cancellations.never().
 */
package ru.torrario.util.io.reader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import ru.torrario.util.core.Cancellation;
import ru.torrario.util.core.Cancellations;
import ru.torrario.util.io.RecordsCreator;

public class URLRecordsReader<E, RC extends RecordsCreator<E>> extends CancellableRecordsReaderTemplate<URL, E, RC> {

    public URLRecordsReader(URL resource, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator) {
        this(resource, sourceDataEncoding, commentPrefix, essenceRecordsCreator, Cancellations.never());
    }

    public URLRecordsReader(URL resource, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator, Cancellation cancellation) {
        super(resource, sourceDataEncoding, commentPrefix, essenceRecordsCreator, cancellation);
    }

    @Override
    public String getSourceName() {
        return resource.toString();
    }

    @Override
    protected Reader createReader() throws Exception {
        URLConnection connection = resource.openConnection();
        InputStream is = connection.getInputStream();
        // If openConnection or getInputStream fails, the IOException reaches the base hasNext,
        // which rethrows it as a RuntimeException.
        return sourceDataEncoding == null ? new InputStreamReader(is) : new InputStreamReader(is, sourceDataEncoding);
    }
}
