/*
 * Walks every segment of an `IndexReader` and hands each live document, converted to a business
 * object, to an event handler. `processEvent` performs the walk in segment order and then doc-id
 * order. `finallyIterate` closes the reader, so the reader cannot serve another walk after that
 * call.
 */
package ru.torrario.util.lucene;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.Bits;
import org.springframework.core.convert.converter.Converter;

import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;
import ru.torrario.util.io.IOUtils;

/**
 * Итератор бизнес-объектов по индексу
 *
 * @param <E> Тип бизнес-объекта
 */
public class LuceneIndexIterator<E> implements EventIteratorCallback<EventHandler<E>> {

    private IndexReader reader;
    private final Converter<Document, E> binderTransformer;

    public LuceneIndexIterator(IndexReader reader, Converter<Document, E> binderTransformer) {
        this.reader = reader;
        this.binderTransformer = binderTransformer;
    }

    @Override
    public void processEvent(EventHandler<E> handler) throws Exception {

        for (LeafReaderContext atomicReaderContext : reader.leaves()) {

            final LeafReader atomicReader = atomicReaderContext.reader();
            // A null live-docs bitset means the segment has no deletions, so every doc id below
            // `maxDoc` counts as live.
            final Bits liveDocs = atomicReader.getLiveDocs();

            for (int i = 0; i < atomicReader.maxDoc(); i++) {
                // Because of the length check, a doc id at or beyond the bitset's length is
                // skipped rather than read out of range.
                if (liveDocs == null || i < liveDocs.length() && liveDocs.get(i)) {
                    handler.processEvent(binderTransformer.convert(atomicReader.document(i)));
                }
            }
        }
    }

    /**
     * Closes the reader quietly, so a close failure does not replace an exception already thrown
     * by `processEvent`.
     */
    public void finallyIterate() {
        IOUtils.closeQuietly(reader);
    }
}
