/*
 * Runs the query from a `LuceneQueryCallback` and streams each matching live document, converted
 * to a business object, to an event handler, with no scoring or ranking. `processEvent` refreshes
 * the manager and borrows a searcher. It builds a non-scoring weight from the query and filter,
 * then drives each segment's bulk scorer directly into `EventHandlerCollector`. That collector
 * loads each hit's stored fields and converts them. Hits arrive in segment and doc-id order rather
 * than by relevance, and the searcher is released even when the handler throws.
 */
package ru.torrario.util.lucene;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Weight;
import org.springframework.core.convert.converter.Converter;

import ru.torrario.util.core.event.EventHandler;
import ru.torrario.util.core.event.EventIteratorCallback;

/**
 * Итератор бизнес-объектов по найденным по запросу значениям
 *
 * @param <E> Тип бизнес-объекта
 */
public class LuceneQueryIterator<E> implements EventIteratorCallback<EventHandler<E>> {

    private final LuceneQueryCallback callback;
    private final Converter<Document, E> binderTransformer;

    public LuceneQueryIterator(LuceneQueryCallback callback, Converter<Document, E> binderTransformer) {
        this.callback = callback;
        this.binderTransformer = binderTransformer;
    }

    private static Weight buildWeight(IndexSearcher searcher, LuceneQueryDescriptor descriptor) throws IOException {
        // The query and filter are combined into one query. Passing false as the needs-scores flag
        // lets Lucene skip score computation.
        return searcher.createNormalizedWeight(LuceneQueryUtil.createFilteredQuery(descriptor.query(), descriptor.filter()), false);
    }

    @Override
    public void processEvent(EventHandler<E> handler) throws Exception {

        final ReferenceManager<IndexSearcher> manager = callback.getSearcherManager();
        // Blocks until a refresh completes, so changes that reached the manager's source before
        // this call become visible to this iteration.
        manager.maybeRefreshBlocking();
        IndexSearcher searcher = manager.acquire();
        try {
            final Weight weight = buildWeight(searcher, callback.getQueryDescriptor());
            final IndexReader reader = searcher.getIndexReader();

            final List<LeafReaderContext> leaves = reader.getContext().leaves();
            final Collector collector = new EventHandlerCollector(handler);

            for (LeafReaderContext ctx : leaves) {
                final LeafCollector leafCollector;
                try {
                    // A `CollectionTerminatedException` here skips only this segment, and the loop
                    // goes on with the next one.
                    leafCollector = collector.getLeafCollector(ctx);
                } catch (CollectionTerminatedException e) {
                    continue;
                }

                // A null bulk scorer means the query cannot match anything in this segment.
                final BulkScorer scorer = weight.bulkScorer(ctx);
                if (scorer != null) {
                    try {
                        // Live docs are passed as accepted docs, so deleted documents never reach
                        // `collect`. A termination thrown while scoring ends only this segment.
                        scorer.score(leafCollector, ctx.reader().getLiveDocs());
                    } catch (CollectionTerminatedException e) {
                        // collection was terminated prematurely
                    }
                }
            }
        } finally {
            manager.release(searcher);
        }
    }

    private class EventHandlerCollector extends SimpleCollector {

        private final EventHandler<E> handler;

        /**
         * Set for each segment by `doSetNextReader`. The doc ids passed to `collect` are relative
         * to this segment's reader, not to the whole index.
         */
        private LeafReaderContext current;

        private EventHandlerCollector(EventHandler<E> handler) {
            this.handler = handler;
        }

        @Override
        public boolean needsScores() {
            return false;
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            this.current = context;
        }

        @Override
        @SneakyThrows
        public void collect(int doc) throws IOException {
            final Document document = current.reader().document(doc);
            E essence = binderTransformer.convert(document);
            handler.processEvent(essence);
        }
    }
}
