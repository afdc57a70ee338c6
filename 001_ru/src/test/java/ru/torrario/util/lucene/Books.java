/*
 * Test-side binding of Book to a Lucene index in a fresh temporary directory. open must run first,
 * because the writer stays null until then. The searcher manager, reader manager and
 * commit/rollback hooks all share that one writer. reverseConvert turns a Book into a Document:
 * the id is indexed as an exact key, the title as analyzed text, and the year both as a searchable
 * int and as doc values for sorting. A serialized copy of the whole Book is stored as well, and
 * convert rebuilds the object from that copy alone. query wraps a searcher manager and a
 * descriptor into the callback that LuceneQueryUtil consumes.
 */
package ru.torrario.util.lucene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LegacyIntField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A small business object indexed the way a user of the library would: the caller's side of
 * LuceneIndexManager, LuceneBinderTransformer and LuceneQueryCallback.
 */
public class Books implements LuceneIndexManager, LuceneBinderTransformer<Books.Book, String> {

    public static class Book {
        String id;
        String title;
        int year;

        public Book() {
        }

        public Book(String id, String title, int year) {
            this.id = id;
            this.title = title;
            this.year = year;
        }

        @Override
        public String toString() {
            return id + ":" + title + ":" + year;
        }
    }

    /**
     * Each instance gets a new empty temporary directory, so tests never share state; tests also
     * open DirectoryReaders on it directly.
     */
    final Directory directory;
    /**
     * Null until open(); rollbackWriter swaps in a new instance, so callers must re-read it
     * instead of caching it.
     */
    IndexWriter writer;

    public Books() throws IOException {
        directory = FSDirectory.open(Files.createTempDirectory("books"));
    }

    @Override
    public void open() throws IOException {
        // WhitespaceAnalyzer splits titles on whitespace without lowercasing them.
        writer = new IndexWriter(directory, new IndexWriterConfig(new WhitespaceAnalyzer()));
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public String retrieveIndexName() {
        return "books";
    }

    @Override
    public SearcherManager createSearcherManager() {
        try {
            // A near-real-time manager built on the writer, so searchers acquired after a refresh
            // see uncommitted adds and deletes. The null argument selects the default searcher
            // factory.
            return new SearcherManager(writer, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public ReaderManager createReaderManager() {
        try {
            return new ReaderManager(writer);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public IndexWriter retrieveWriter() {
        return writer;
    }

    @Override
    public void commitWriter(IndexWriter writer, int processedCount) {
        try {
            writer.commit();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void rollbackWriter(IndexWriter writer) {
        try {
            // Rollback discards uncommitted changes and closes the writer, so open() must follow
            // or later writes would hit a closed writer.
            writer.rollback();
            open();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public Term getPrimaryKey(Book essence) {
        return LuceneUtil.valueToTerm("id", essence.id);
    }

    @Override
    public String getPrimaryKey(Document document) {
        return document.get("id");
    }

    @Override
    public Document reverseConvert(Book book) {
        Document document = new Document();
        document.add(new StringField("id", book.id, Field.Store.YES));
        document.add(new TextField("title", book.title, Field.Store.YES));
        // Year is added twice under one name: this field makes it queryable and stored, while the
        // doc-values field below is what SortedNumericSortField sorts on.
        document.add(new LegacyIntField("year", book.year, Field.Store.YES));
        document.add(new SortedNumericDocValuesField("year", book.year));
        // convert reads only this serialized copy. The other stored fields matter for queries and
        // direct document reads, not for rebuilding the Book.
        document.add(new StoredField(OBJECT_FIELD, LuceneUtil.objectToByte(book)));
        return document;
    }

    @Override
    public Book convert(Document document) {
        return LuceneUtil.byteToObject(Book.class, document.getBinaryValue(OBJECT_FIELD));
    }

    /**
     * The no-argument DocumentStoredFieldVisitor loads every stored field, which convert needs
     * because it reads OBJECT_FIELD.
     */
    LuceneQueryCallback query(ReferenceManager<IndexSearcher> searchers, LuceneQueryDescriptor descriptor) {
        return new LuceneQueryCallback() {
            @Override
            public ReferenceManager<IndexSearcher> getSearcherManager() {
                return searchers;
            }

            @Override
            public LuceneQueryDescriptor getQueryDescriptor() {
                return descriptor;
            }

            @Override
            public DocumentStoredFieldVisitor createStoredFieldVisitor() {
                return new DocumentStoredFieldVisitor();
            }
        };
    }
}
