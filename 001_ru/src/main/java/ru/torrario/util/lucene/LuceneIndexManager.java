/*
 * Declares the lifecycle of one named index: opening and closing it, handing out searcher and
 * reader managers, and giving out a writer. The caller then either commits that writer with a
 * processed count or rolls it back.
 */
package ru.torrario.util.lucene;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.search.SearcherManager;

/**
 * Интерфейс менеджера индекса Lucene
 */
public interface LuceneIndexManager {

    void open() throws Exception;

    void close() throws Exception;

    String retrieveIndexName();

    SearcherManager createSearcherManager();

    ReaderManager createReaderManager();

    IndexWriter retrieveWriter();

    void commitWriter(IndexWriter writer, int processedCount);

    void rollbackWriter(IndexWriter writer);
}
