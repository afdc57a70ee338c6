/*
 * Builds Lucene term and filtered queries and runs paged searches, turning each stored hit into an
 * application object through a Converter. Every query overload funnels into queryWithCount with a
 * handler, which takes a searcher from the callback's ReferenceManager, runs doQuery and releases
 * the searcher in a finally block. doQuery normalises offset and count. With a zero offset it asks
 * the searcher for the top hits directly; otherwise it collects into a collector and slices the
 * requested page out of it. Hits are then visited in order, converted and handed to the handler
 * until it returns false.
 */
package ru.torrario.util.lucene;

import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

import ru.torrario.util.core.Pair;
import ru.torrario.util.lucene.search.collector.OffsetTopScoreDocCollector;

public abstract class LuceneQueryUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LuceneQueryUtil.class);

    /**
     * Used as the page size when count is null or not positive, and as the minimum number of hits
     * a sorted collector keeps.
     */
    public static final int DEFAULT_QUERY_COUNT = 2000;

    protected LuceneQueryUtil() { }

    public static LuceneQueryDescriptor injectLimits(LuceneQueryDescriptor descriptor, Integer offset, Integer count) {
        return descriptor.offset(offset).count(count);
    }

    /**
     * The term is encoded by LuceneUtil.valueToTerm, so enums and strings are lowercased, and
     * Integer, Long and Date values are prefix coded the same way they are indexed.
     */
    public static <V> Query createTermQuery(String field, V value) {
        return new TermQuery(LuceneUtil.valueToTerm(field, value));
    }

    /**
     * Each value becomes one clause with the same occur, and the result is passed through
     * rewriteBooleanQuery. No values therefore yields null, and a single SHOULD value yields the
     * bare TermQuery.
     */
    private static <V> Query doCreateTermsQuery(String field, Iterable<V> values, BooleanClause.Occur occur) {
        BooleanQuery.Builder result = new BooleanQuery.Builder();
        for (V value : values) {
            result.add(createTermQuery(field, value), occur);
        }
        return rewriteBooleanQuery(result.build());
    }

    /**
     * With SHOULD clauses and no minimum-should-match, a document matches if it holds any of the
     * values, so [a, b] behaves as a OR b.
     */
    public static <V> Query createTermInQuery(String field, Iterable<V> values) {
        return doCreateTermsQuery(field, values, BooleanClause.Occur.SHOULD);
    }

    /**
     * The clauses are all MUST_NOT, so rewriteBooleanQuery adds a match-all FILTER clause, even
     * for a single value, and the result matches every document lacking all the values.
     */
    public static <V> Query createTermNotInQuery(String field, Iterable<V> values) {
        return doCreateTermsQuery(field, values, BooleanClause.Occur.MUST_NOT);
    }

    /**
     * Both null gives match-all, a null filter returns the query unchanged, and a null query is
     * replaced by match-all. A FILTER clause restricts matches without affecting scores.
     */
    public static Query createFilteredQuery(Query query, Query filter) {
        if (query == null || filter == null) {
            if (query == null) {
                return filter == null ? new MatchAllDocsQuery() : new BooleanQuery.Builder().add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST).add(filter, BooleanClause.Occur.FILTER).build();
            } else {
                return query;
            }
        } else {
            return new BooleanQuery.Builder().add(query, BooleanClause.Occur.MUST).add(filter, BooleanClause.Occur.FILTER).build();
        }
    }

    public static Query rewriteBooleanQuery(BooleanQuery query) {
        switch (query.clauses().size()) {
            case 0: return null;
            // A lone prohibited clause does not return here; control leaves the switch and reaches
            // the all-prohibited check below.
            case 1: {
                BooleanClause booleanClause = query.clauses().get(0);
                if (!booleanClause.isProhibited()) {
                    return booleanClause.getQuery();
                }
            }
        }
        // A BooleanQuery holding only MUST_NOT clauses matches nothing in Lucene, so a
        // match-all FILTER is added for the exclusions to apply to.
        if (query.clauses().stream().allMatch(BooleanClause::isProhibited)) {
            // The rebuilt query keeps the coord and minimum-should-match settings of the input.
            BooleanQuery.Builder builder = new BooleanQuery.Builder()
                    .setDisableCoord(query.isCoordDisabled())
                    .setMinimumNumberShouldMatch(query.getMinimumNumberShouldMatch())
                    .add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
            query.clauses().forEach(builder::add);
            return builder.build();
        }
        return query;
    }

    /**
     * A sorted collector keeps max(2000, offset + count) hits so that the page at offset is inside
     * what it collected: offset 2500 and count 100 keep 2600, while offset 10 and count 20 keep
     * 2000. Doc scores and the max score are not tracked. An unsorted search wraps a score
     * collector of size count in OffsetTopScoreDocCollector.
     */
    private static Collector createDocumentCollector(Sort sort, int offset, int count, boolean needFillFields) throws IOException {
        return sort != null ?
                TopFieldCollector.create(sort, Math.max(DEFAULT_QUERY_COUNT, offset + count), needFillFields, false, false) :
                new OffsetTopScoreDocCollector(TopScoreDocCollector.create(count), offset, count);
    }

    /**
     * For example, null, 0 or -5 give 2000, while 50 gives 50.
     */
    public static int createTargetCount(Integer count) {
        return count != null && count > 0 ? count : DEFAULT_QUERY_COUNT;
    }

    /**
     * Null or negative offsets become 0, which sends doQuery down the simple path.
     */
    public static int createTargetOffset(Integer offset) {
        return offset != null && offset >= 0 ? offset : 0;
    }

    /**
     * TopFieldCollector is a TopDocsCollector, so sorted results are sliced by offset and count
     * here. OffsetTopScoreDocCollector supplies its own page, and any other collector type throws.
     */
    private static TopDocs extractCollectorResult(Collector collector, int offset, int count) {
        if (collector instanceof TopDocsCollector) {
            return ((TopDocsCollector<?>) collector).topDocs(offset, count);
        } else if (collector instanceof OffsetTopScoreDocCollector) {
            return ((OffsetTopScoreDocCollector) collector).topDocs();
        } else {
            throw new UnsupportedOperationException(
                    String.format("Collector '%s' not supported by '%s'", collector.getClass().getName(), LuceneQueryUtil.class.getSimpleName())
            );
        }
    }

    private static TopDocs doComplexQuery(IndexSearcher searcher, Query query, Sort sort, Query filter, int offset, int count) throws IOException {
        Collector collector = createDocumentCollector(sort, offset, count, true);
        searcher.search(createFilteredQuery(query, filter), collector);
        return extractCollectorResult(collector, offset, count);
    }

    /**
     * Used only when the offset is 0, so the top count hits are exactly the requested page.
     */
    private static TopDocs doSimpleQuery(IndexSearcher searcher, Query query, Sort sort, Query filter, int count) throws IOException {
        return sort != null ?
                searcher.search(createFilteredQuery(query, filter), count, sort) :
                searcher.search(createFilteredQuery(query, filter), count);
    }

    /**
     * The finally block logs the elapsed time even when the search throws. It logs the raw offset
     * and count, not the normalised values.
     */
    private static TopDocs doQuery(IndexSearcher searcher, Query query, Sort sort, Query filter, Integer offset, Integer count) throws IOException {
        Stopwatch watch = Stopwatch.createStarted();
        try {
            int targetCount = createTargetCount(count);
            int targetOffset = createTargetOffset(offset);
            return targetOffset != 0 ? doComplexQuery(searcher, query, sort, filter, targetOffset, targetCount) : doSimpleQuery(searcher, query, sort, filter, targetCount);
        } finally {
            LOG.debug("Searched documents by query '{}', sort '{}' with offset {}, count {}, take {}", query, sort, offset, count, watch);
        }
    }

    /**
     * Counts every match with no page limit. The searcher is released in finally so the manager
     * gets its reference back even if the search fails.
     */
    public static int count(ReferenceManager<IndexSearcher> manager, Query query, Query filter) throws IOException {
        IndexSearcher searcher = manager.acquire();
        try {
            TotalHitCountCollector collector = new TotalHitCountCollector();
            searcher.search(createFilteredQuery(query, filter), collector);
            return collector.getTotalHits();
        } finally {
            manager.release(searcher);
        }
    }

    /**
     * numDocs excludes deleted documents and ignores any query.
     */
    public static int totalCount(ReferenceManager<IndexSearcher> manager) throws IOException {
        IndexSearcher searcher = manager.acquire();
        try {
            return searcher.getIndexReader().numDocs();
        } finally {
            manager.release(searcher);
        }
    }

    public static <T> List<T> query(Converter<Document, T> transformer, LuceneQueryCallback callback) throws IOException {
        return queryWithCount(transformer, callback).first;
    }

    /**
     * result::add returns true, so the handler never stops early and every hit of the page is
     * collected.
     */
    public static <T> Pair<List<T>, Integer> queryWithCount(Converter<Document, T> transformer, LuceneQueryCallback callback) throws IOException {
        List<T> result = new LinkedList<>();
        int totalCount = queryWithCount(transformer, callback, result::add);
        return Pair.valueOf(result, totalCount);
    }

    public static <T> void query(Converter<Document, T> transformer, LuceneQueryCallback callback, Predicate<T> handler) throws IOException {
        queryWithCount(transformer, callback, handler);
    }

    /**
     * Returns the total number of matches reported by the search, not the number of documents
     * handed to the handler.
     */
    public static <T> int queryWithCount(Converter<Document, T> transformer, LuceneQueryCallback callback, Predicate<T> handler) throws IOException {
        ReferenceManager<IndexSearcher> manager = callback.getSearcherManager();
        LuceneQueryDescriptor descriptor = callback.getQueryDescriptor();
        IndexSearcher searcher = manager.acquire();
        try {
            TopDocs topDocs = doQuery(searcher, descriptor.query(), descriptor.sort(), descriptor.filter(), descriptor.offset(), descriptor.count());
            ScoreDoc[] documentIDs = topDocs.scoreDocs;
            int i = 0;
            DocumentStoredFieldVisitor storedFieldVisitor = null;
            for (boolean applyNext = true; applyNext && i < documentIDs.length; i++) {
                ScoreDoc documentID = documentIDs[i];
                // A new visitor is needed for each hit because a DocumentStoredFieldVisitor
                // accumulates fields into a single Document; reusing one would merge fields from
                // earlier hits.
                storedFieldVisitor = callback.createStoredFieldVisitor();
                searcher.doc(documentID.doc, storedFieldVisitor);
                // A false result ends the loop before the next hit is loaded.
                applyNext = handler.apply(transformer.convert(storedFieldVisitor.getDocument()));
            }
            return topDocs.totalHits;
        } finally {
            manager.release(searcher);
        }
    }
}
