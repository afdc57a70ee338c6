/*
 * Passes only a window of matching documents, picked by the order they arrive in, to a wrapped
 * top-score collector. All leaf collectors share one counter, so positions continue across index
 * segments. Documents outside the window are counted but never forwarded. topDocs then reports the
 * window's hits along with the count of every document seen.
 */
package ru.torrario.util.lucene.search.collector;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;

public class OffsetTopScoreDocCollector implements Collector {

    private final TopScoreDocCollector delegate;

    private final int start;
    private final int end;

    private final AtomicInteger processedDocs;

    public OffsetTopScoreDocCollector(TopScoreDocCollector delegate, Integer offset, Integer count) {
        this.delegate = delegate;

        this.start = (offset != null && offset >= 0) ? offset : 0;
        // With offset 20 and count 10, the window covers positions 20 to 29. A null or
        // non-positive count makes end 0, so no position falls inside the window.
        this.end = (count != null && count > 0) ? (this.start + count) : 0;

        this.processedDocs = new AtomicInteger(0);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public LeafCollector getLeafCollector(final LeafReaderContext context) throws IOException {
        return new LeafCollector() {

            private final LeafCollector inner;

            {
                inner = delegate.getLeafCollector(context);
            }

            @Override
            public void setScorer(Scorer scorer) throws IOException {
                inner.setScorer(scorer);
            }

            @Override
            public void collect(int doc) throws IOException {
                // Zero-based position of the document among all collected ones
                int current = processedDocs.getAndIncrement();
                // Positions follow collection order, not score order, so the window picks
                // documents before they are ranked.
                if (current >= start && current < end) {
                    inner.collect(doc);
                }
            }
        };
    }

    @Override
    public boolean needsScores() {
        return delegate.needsScores();
    }

    /**
     * The hits of the window, with the number of every collected document as the total.
     */
    public TopDocs topDocs() {
        TopDocs window = delegate.topDocs();
        return new TopDocs(processedDocs.get(), window.scoreDocs, window.getMaxScore());
    }
}
