/*
 * Adds a cancellation check in front of the base reader's iteration, so a reader stops producing
 * blocks once the shared Cancellation reports it was performed. Each constructor forwards every
 * argument except the cancellation to the base class.
 */
package ru.torrario.util.io.reader;

import java.nio.charset.Charset;

import ru.torrario.util.core.Cancellation;
import ru.torrario.util.io.LineValidator;
import ru.torrario.util.io.RecordsCreator;

public abstract class CancellableRecordsReaderTemplate<R, E, RC extends RecordsCreator<E>> extends RecordsReaderTemplate<R, E, RC> {

    private final Cancellation cancellation;

    public CancellableRecordsReaderTemplate(R resource, Charset sourceDataEncoding, RC recordsCreator, Cancellation cancellation) {
        super(resource, sourceDataEncoding, recordsCreator);
        this.cancellation = cancellation;
    }

    public CancellableRecordsReaderTemplate(R resource, Charset sourceDataEncoding, String commentPrefix, RC recordsCreator, Cancellation cancellation) {
        super(resource, sourceDataEncoding, commentPrefix, recordsCreator);
        this.cancellation = cancellation;
    }

    public CancellableRecordsReaderTemplate(R resource, Charset sourceDataEncoding, String commentPrefix, LineValidator lineValidator, RC recordsCreator, Cancellation cancellation) {
        super(resource, sourceDataEncoding, commentPrefix, lineValidator, recordsCreator);
        this.cancellation = cancellation;
    }

    @Override
    public boolean hasNext() {
        // Cancellation is checked first, so once it is performed hasNext returns false without
        // calling super.hasNext. If that happens before the first call, the base class never opens
        // the underlying reader.
        return !cancellation.isPerformed() && super.hasNext();
    }
}
