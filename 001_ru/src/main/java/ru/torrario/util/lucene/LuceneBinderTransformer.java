/*
 * Declares a two-way mapping between a business object and a Lucene `Document`. It adds two key
 * lookups: a `Term` that finds an object's indexed document, and the typed key read back from a
 * stored document.
 */
package ru.torrario.util.lucene;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

import ru.torrario.util.spring.core.convert.converter.ReverseConverter;

/**
 * Интерфейс преобразователя между бизнес-объектом и {@link Document документом} Lucene
 *
 * @param <E> Тип бизнес-объекта
 */
public interface LuceneBinderTransformer<E, PK extends Serializable> extends ReverseConverter<Document, E> {

    String DEFAULT_SEARCH_FIELD = "defaultSearchField";
    String OBJECT_FIELD = "serializedField";

    Term getPrimaryKey(E essence);

    PK getPrimaryKey(Document document);

    /**
     * Builds the complete document from the essence and reads its key, so each call costs one full
     * conversion.
     */
    default PK getPrimaryKeyByEssence(E essence){
        return getPrimaryKey(reverseConvert(essence));
    }
}
