/*
 * Supplies what a query run needs: the searcher manager to borrow a searcher from, the descriptor
 * holding the query and its filter, and a factory for stored-field visitors.
 */
package ru.torrario.util.lucene;

import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ReferenceManager;

/**
 * Интерфейс callback-класса поиска по индексу Lucene
 */
public interface LuceneQueryCallback {

    ReferenceManager<IndexSearcher> getSearcherManager();

    LuceneQueryDescriptor getQueryDescriptor();

    DocumentStoredFieldVisitor createStoredFieldVisitor();
}
