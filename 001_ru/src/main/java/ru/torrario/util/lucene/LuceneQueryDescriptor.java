/*
 * Mutable holder for one search: the query, an optional filter query, the sort, and the paging
 * offset and count. Its fluent setters return this, so calls chain, and any field left unset stays
 * null.
 */
package ru.torrario.util.lucene;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Параметры поиска: запрос, фильтр, сортировка, смещение и количество
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class LuceneQueryDescriptor {

    private Query query;
    private Query filter;
    private Sort sort;
    private Integer offset;
    private Integer count;
}
