/*
 * Drives the Lucene helpers end to end through Books. Each test builds a small index in its own
 * temporary directory, using the insert callback, and then checks modification callbacks and
 * rollback on failure, paging, sorting, counting and term queries, streaming iterators, value and
 * object conversions, the lowercasing analyzers, and the switchable directory with the
 * merge-scheduler wrapper. Assertions mostly compare id lists, so document order is fixed with
 * Sort.INDEXORDER wherever it matters.
 */
package ru.torrario.util.lucene;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.MMapDirectoryWithSwitchableNIOInput;
import org.apache.lucene.util.BytesRef;
import org.testng.annotations.Test;

import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.Pair;
import ru.torrario.util.core.collection.IteratorUtil;
import ru.torrario.util.lucene.Books.Book;
import ru.torrario.util.lucene.analysis.KeywordLowerCaseAnalyzer;
import ru.torrario.util.lucene.analysis.WhitespaceLowerCaseAnalyzer;
import ru.torrario.util.lucene.index.ConcurrentMergeSchedulerWrapper;

public class LuceneTest {

    /**
     * Reduces results to ids so assertions check both membership and order.
     */
    private static List<String> ids(List<Book> books) {
        return books.stream().map(b -> b.id).collect(Collectors.toList());
    }

    /**
     * Calls open before inserting because the writer is null until then; the insert runs through
     * the same doWithCallback path as every other change.
     */
    private static Books library(Book... books) throws Exception {
        Books library = new Books();
        library.open();
        LuceneModifierUtil.doWithCallback("insert", library, LuceneModifierUtil.createInsertCallback(library, Arrays.asList(books)));
        return library;
    }

    /**
     * Builds a new SearcherManager per call, so each search sees every change made before it
     * without an explicit refresh.
     */
    private static List<String> search(Books library, LuceneQueryDescriptor descriptor) throws IOException {
        SearcherManager searchers = library.createSearcherManager();
        return ids(LuceneQueryUtil.query(library, library.query(searchers, descriptor)));
    }

    @Test
    public void indexChangesThroughCallbacks() throws Exception {
        Books library = library(new Book("a", "war and peace", 1869), new Book("b", "anna karenina", 1877), new Book("c", "resurrection", 1899));
        // The merge keeps the stored title and takes only the new year, so the "ignored" title
        // never reaches the index. For book a with 1870 the merged result is "a:war and
        // peace:1870".
        LucenePartialUpdateProcessor<Book> keepTitle = (old, changed) -> new Book(old.id, old.title, changed.year);
        List<Book> merged = Lists.newArrayList();
        // With the true flag and a consumer, the merged books are handed to merged::addAll, and
        // the callback reports 1 processed book. The second call passes false and no consumer, and
        // only raises the year to 1871.
        assertEquals(LuceneModifierUtil.doWithCallback("partial", library, LuceneModifierUtil.createPartialUpdateCallback(library, true,
                Arrays.asList(new Book("a", "ignored", 1870)), keepTitle, merged::addAll)), 1);
        assertEquals(merged.toString(), "[a:war and peace:1870]");
        assertEquals(LuceneModifierUtil.doWithCallback("partial", library, LuceneModifierUtil.createPartialUpdateCallback(library, false,
                Arrays.asList(new Book("a", "ignored", 1871)), keepTitle)), 1);
        // A full update, unlike the partial one, replaces book b with the new object as given.
        LuceneModifierUtil.doWithCallback("update", library, LuceneModifierUtil.createUpdateCallback(library, library, Arrays.asList(new Book("b", "anna", 1878))));
        // Deletion needs only the id, so the title is null and the year 0.
        LuceneModifierUtil.doWithCallback("delete", library, LuceneModifierUtil.createDeleteCallback(library, Arrays.asList(new Book("c", null, 0))));
        assertEquals(search(library, new LuceneQueryDescriptor().query(new MatchAllDocsQuery()).sort(Sort.INDEXORDER)), Arrays.asList("a", "b"));
        List<Book> books = LuceneQueryUtil.query(library, library.query(library.createSearcherManager(),
                new LuceneQueryDescriptor().query(LuceneQueryUtil.createTermQuery("id", "a"))));
        // Looks up a by exact id and expects the year from the second partial update together with
        // the title kept by the first.
        assertEquals(books.toString(), "[a:war and peace:1871]");

        // The callback adds book z and then throws. doWithCallback is expected to turn this into
        // an IOException that names the operation, the index name from retrieveIndexName, and the
        // processing ids.
        IOException failure = expectThrows(IOException.class, () -> LuceneModifierUtil.doWithCallback("failing", library, new LuceneModifierCallback() {
            @Override
            public int process(IndexWriter writer) throws Exception {
                writer.addDocument(library.reverseConvert(new Book("z", "lost", 1)));
                throw new IllegalStateException("broken");
            }

            @Override
            public Iterable<String> getProcessingIds() {
                return Collections.singletonList("z");
            }
        }));
        assertEquals(failure.getMessage(), "Failed to modify(failing) index 'books' by ids: [z]");
        // The count stays at 2, so the partly written z must not be visible after the failure.
        assertEquals(search(library, new LuceneQueryDescriptor().query(new MatchAllDocsQuery())).size(), 2);

        LuceneModifierUtil.doWithCallback("optimize", library, LuceneModifierUtil.createOptimizeCallback());
        // Deleting unused files is expected to report 0 processed items.
        assertEquals(LuceneModifierUtil.doWithCallback("unused", library, LuceneModifierUtil.createDeleteUnusedFilesCallback()), 0);
        // Delete-all reports -1 instead of a count; the total count afterwards must be 0.
        assertEquals(LuceneModifierUtil.doWithCallback("all", library, LuceneModifierUtil.createDeleteAllCallback()), -1);
        assertEquals(LuceneQueryUtil.totalCount(library.createSearcherManager()), 0);
        library.close();
    }

    @Test
    public void searchPagesSortsAndCounts() throws Exception {
        Books library = library(new Book("a", "one", 1901), new Book("b", "two", 1902), new Book("c", "three", 1903),
                new Book("d", "four", 1904), new Book("e", "five", 1905));
        SearcherManager searchers = library.createSearcherManager();
        // The true flag reverses the order, giving descending years read from the doc-values field
        // added in reverseConvert.
        Sort byYearDesc = new Sort(new SortedNumericSortField("year", SortField.Type.INT, true));

        // Years descending give e, d, c, b, a. Skipping 1 and taking 2 yields d, c, while the
        // count in the pair is every match (5), not the page size.
        Pair<List<Book>, Integer> page = LuceneQueryUtil.queryWithCount(library, library.query(searchers,
                LuceneQueryUtil.injectLimits(new LuceneQueryDescriptor().query(new MatchAllDocsQuery()).sort(byYearDesc), 1, 2)));
        assertEquals(ids(page.first), Arrays.asList("d", "c"));
        assertEquals(page.second, Integer.valueOf(5));
        // Without a sort, offset 3 with count 10 over 5 documents leaves 2, and the total is still
        // 5.
        Pair<List<Book>, Integer> unsorted = LuceneQueryUtil.queryWithCount(library, library.query(searchers,
                new LuceneQueryDescriptor().query(new MatchAllDocsQuery()).offset(3).count(10)));
        assertEquals(unsorted.first.size(), 2);
        assertEquals(unsorted.second, Integer.valueOf(5));

        assertEquals(search(library, new LuceneQueryDescriptor().query(LuceneQueryUtil.createTermInQuery("id", Arrays.asList("a", "c"))).sort(Sort.INDEXORDER)), Arrays.asList("a", "c"));
        // The not-in query matches every document whose id is outside the list, so excluding a and
        // c leaves b, d, e.
        assertEquals(search(library, new LuceneQueryDescriptor().query(LuceneQueryUtil.createTermNotInQuery("id", Arrays.asList("a", "c")))
                .sort(Sort.INDEXORDER)), Arrays.asList("b", "d", "e"));
        assertEquals(search(library, new LuceneQueryDescriptor().query(LuceneQueryUtil.createTermNotInQuery("id", Arrays.asList("e"))).sort(Sort.INDEXORDER)),
                Arrays.asList("a", "b", "c", "d"));
        // An empty value list gives a null query rather than one that matches nothing, so callers
        // must handle null.
        assertNull(LuceneQueryUtil.createTermInQuery("id", Collections.emptyList()));
        // A filter with no query still searches: year 1902 selects only b.
        assertEquals(search(library, new LuceneQueryDescriptor().filter(LuceneQueryUtil.createTermQuery("year", 1902))), Arrays.asList("b"));
        // With neither query nor filter, every document is returned.
        assertEquals(search(library, new LuceneQueryDescriptor().sort(Sort.INDEXORDER)), Arrays.asList("a", "b", "c", "d", "e"));
        // The query and the filter must both hold: title "four" is d from 1904, which the 1902
        // filter excludes, so the result is empty.
        assertEquals(search(library, new LuceneQueryDescriptor().query(new TermQuery(LuceneUtil.valueToTerm("title", "four")))
                .filter(LuceneQueryUtil.createTermQuery("year", 1902))), Collections.emptyList());
        // Ids that are absent, like x, add nothing, so three requested ids count 2. A null filter
        // means no filtering.
        assertEquals(LuceneQueryUtil.count(searchers, LuceneQueryUtil.createTermInQuery("id", Arrays.asList("a", "b", "x")), null), 2);
        assertEquals(LuceneQueryUtil.totalCount(searchers), 5);
        library.close();
    }

    @Test
    public void iteratorsStreamMatchingAndLiveDocuments() throws Exception {
        Books library = library(new Book("a", "x", 1), new Book("b", "y", 2), new Book("c", "x", 3));
        // b is deleted before iterating, so both iterators below must skip it.
        LuceneModifierUtil.doWithCallback("delete", library, LuceneModifierUtil.createDeleteCallback(library, Arrays.asList(new Book("b", null, 0))));
        LuceneQueryIterator<Book> matching = new LuceneQueryIterator<>(library.query(library.createSearcherManager(),
                new LuceneQueryDescriptor().query(new TermQuery(LuceneUtil.valueToTerm("title", "x")))), library);
        // The async iterator yields lists of books, which toByElementIterator flattens back into
        // single books; only a and c carry title x.
        try (CloseableIterator<List<Book>> pages = IteratorUtil.toAsyncIterator(matching, 1, 1)) {
            assertEquals(Lists.newArrayList(IteratorUtil.toByElementIterator(pages)).toString(), "[a:x:1, c:x:3]");
        }
        // A DirectoryReader on the directory sees only committed segments. Getting a and c, with b
        // skipped, shows the delete was committed and that deleted documents are left out.
        LuceneIndexIterator<Book> all = new LuceneIndexIterator<>(DirectoryReader.open(library.directory), library);
        try (CloseableIterator<List<Book>> pages = IteratorUtil.toAsyncIterator(all, 10, 1)) {
            // A page size of 10 is more than the live documents, so the first page holds all of
            // them.
            assertEquals(ids(pages.next()), Arrays.asList("a", "c"));
        }
        library.close();
    }

    @Test
    public void luceneUtilConversions() throws Exception {
        // String values are lowercased before encoding, and null encodes to an empty BytesRef.
        assertEquals(LuceneUtil.valueToByte("MiXed"), new BytesRef("mixed"));
        assertEquals(LuceneUtil.valueToByte(null), new BytesRef());
        // Untyped encoding must match the typed one, and a Date is encoded as the long of its
        // milliseconds.
        assertEquals(LuceneUtil.valueToByte(7), LuceneUtil.valueToByte(Integer.class, 7));
        assertEquals(LuceneUtil.valueToByte(new Date(5L)), LuceneUtil.valueToByte(Long.class, 5L));
        assertEquals(LuceneUtil.valueToTerm("f", 7L).bytes(), LuceneUtil.valueToByte(Long.class, 7L));
        // Numeric types map to SortedNumericSortField, which matches the doc-values field Books
        // writes, while String maps to a plain STRING sort.
        assertEquals(LuceneUtil.sortField("n", Integer.class, false), new SortedNumericSortField("n", SortField.Type.INT, false));
        assertEquals(LuceneUtil.sortField("s", String.class, true), new SortField("s", SortField.Type.STRING, true));
        // Null survives both round trips, and longAsStringToDate reads millisecond text.
        assertNull(LuceneUtil.longToDate(LuceneUtil.dateToLong(null)));
        assertEquals(LuceneUtil.longAsStringToDate("42"), new Date(42L));
        assertNull(LuceneUtil.primitiveToInteger(LuceneUtil.integerToPrimitive(null)));

        Book book = new Book("k", "kryo", 2000);
        assertEquals(LuceneUtil.byteToObject(Book.class, new BytesRef(LuceneUtil.objectToByte(book))).toString(), "k:kryo:2000");
        // The same Book must round-trip through the default encoding and through the Kryo
        // converter, given on both sides.
        assertEquals(LuceneUtil.byteToObject(Book.class, new BytesRef(LuceneUtil.objectToByte(book, LuceneUtil.KRYO_OBJECT_TO_BYTE_CONVERTER)),
                LuceneUtil.KRYO_OBJECT_TO_BYTE_CONVERTER).toString(), "k:kryo:2000");
        assertNull(LuceneUtil.byteToObject(Book.class, new BytesRef(LuceneUtil.objectToByte(null))));
        byte[] json = LuceneUtil.objectToByte(book);
        // The extra trailing byte lies outside the BytesRef length, so byteToObject must decode
        // only offset to length and not the whole array.
        byte[] padded = Arrays.copyOf(json, json.length + 1);
        padded[json.length] = '}';
        assertEquals(LuceneUtil.byteToObject(Book.class, new BytesRef(padded, 0, json.length)).toString(), "k:kryo:2000");

        Books library = library(new Book("a", "red fox", 1), new Book("b", "red", 2));
        DirectoryReader reader = DirectoryReader.open(library.directory);
        assertEquals(LuceneUtil.documentsByTerm(reader, LuceneUtil.valueToTerm("id", "b")).get(0).get("title"), "red");
        // WhitespaceAnalyzer splits "red fox" into red and fox; the second title's red is a
        // duplicate and appears once in the set.
        assertEquals(LuceneUtil.allTermsForField(reader, "title"), new HashSet<>(Arrays.asList("red", "fox")));
        reader.close();
        library.close();
    }

    private static List<String> tokens(Analyzer analyzer, String text) throws IOException {
        List<String> tokens = Lists.newArrayList();
        // The TokenStream contract requires reset before the first incrementToken and end after
        // the last. Try-with-resources closes the stream so the analyzer can hand out another one.
        try (TokenStream stream = analyzer.tokenStream("f", text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) tokens.add(term.toString());
            stream.end();
        }
        return tokens;
    }

    @Test
    public void analyzersLowerCaseTheirTokens() throws Exception {
        // The keyword analyzer keeps the whole text as one lowercased token, and empty text
        // produces no token at all.
        assertEquals(tokens(new KeywordLowerCaseAnalyzer(), "Hello World"), Arrays.asList("hello world"));
        assertEquals(tokens(new KeywordLowerCaseAnalyzer(), ""), Collections.emptyList());
        Set<Character> delimiters = new HashSet<>(Arrays.asList(',', ';'));
        // Splits at both whitespace and the delimiters. The double space yields no empty token,
        // because empty runs between separators are not emitted.
        assertEquals(tokens(new WhitespaceLowerCaseAnalyzer(delimiters), "Red,GREEN;blue  White"), Arrays.asList("red", "green", "blue", "white"));
        // Without a delimiter set, only whitespace splits, so the comma stays inside the token
        // "a,b".
        assertEquals(tokens(new WhitespaceLowerCaseAnalyzer(), "A,B c"), Arrays.asList("a,b", "c"));

        Path path = Files.createTempDirectory("analyzed");
        try (IndexWriter writer = new IndexWriter(org.apache.lucene.store.FSDirectory.open(path), new IndexWriterConfig(new WhitespaceLowerCaseAnalyzer(delimiters)))) {
            Document document = new Document();
            document.add(new TextField("colors", "Red,GREEN", Field.Store.NO));
            writer.addDocument(document);
        }
        try (DirectoryReader reader = DirectoryReader.open(org.apache.lucene.store.FSDirectory.open(path))) {
            // The index holds the lowercased "green", so a count of 1 for "GREEN" expects
            // valueToTerm to lowercase string values the way valueToByte does.
            assertEquals(new IndexSearcher(reader).count(new TermQuery(LuceneUtil.valueToTerm("colors", "GREEN"))), 1);
        }
    }

    @Test
    public void switchableDirectoryAndMergeScheduler() throws Exception {
        Path path = Files.createTempDirectory("switchable");
        MMapDirectoryWithSwitchableNIOInput directory = new MMapDirectoryWithSwitchableNIOInput(path);
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new WhitespaceAnalyzer()))) {
            for (String word : Arrays.asList("alpha", "beta", "gamma")) {
                Document document = new Document();
                document.add(new TextField("word", word, Field.Store.YES));
                writer.addDocument(document);
            }
        }
        // Reads on this thread after switching to NIO input, then reads the same index again on a
        // separate thread. Both must return the words in document order.
        directory.setUseNioInput(true);
        List<String> nio = words(directory);
        List<String> mapped = Executors.newSingleThreadExecutor().submit(() -> words(directory)).get();
        assertEquals(nio, Arrays.asList("alpha", "beta", "gamma"));
        assertEquals(mapped, nio);

        ConcurrentMergeSchedulerWrapper scheduler = new ConcurrentMergeSchedulerWrapper();
        IndexWriterConfig config = new IndexWriterConfig(new WhitespaceAnalyzer()).setMergeScheduler(scheduler);
        // The thread count is set after the scheduler was passed to the config. It still takes
        // effect because the config holds this same instance, as the identity check confirms. The
        // merge count is then expected to be 4, one above the thread count.
        scheduler.setMaxThreadCount(3);
        ConcurrentMergeScheduler configured = (ConcurrentMergeScheduler) config.getMergeScheduler();
        assertEquals(configured.getMaxThreadCount(), 3);
        assertEquals(configured.getMaxMergeCount(), 4);
        assertTrue(configured == scheduler);
    }

    private static List<String> words(MMapDirectoryWithSwitchableNIOInput directory) throws IOException {
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            List<String> words = Lists.newArrayList();
            // Every id from 0 to maxDoc is read because this index has no deletions, so all of
            // them are live.
            for (int i = 0; i < reader.maxDoc(); i++) words.add(reader.document(i).get("word"));
            return words;
        }
    }
}
