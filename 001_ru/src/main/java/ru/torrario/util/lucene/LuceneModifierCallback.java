/*
 * Describes one unit of index change run against a writer, which returns a count.
 * `getProcessingIds` names the affected keys for reporting and returns none by default.
 */
package ru.torrario.util.lucene;

import java.io.Serializable;
import java.util.Collections;

import org.apache.lucene.index.IndexWriter;

/**
 * Интерфейс реализации обработчика модификаций индекса
 */
public interface LuceneModifierCallback {

    int process(IndexWriter writer) throws Exception;

    default Iterable<? extends Serializable> getProcessingIds(){
        return Collections.emptyList();
    }
}
