package ru.torrario.util.lucene;

/**
 * Merges an incoming object into the stored one. The result replaces the stored document.
 */
public interface LucenePartialUpdateProcessor<E> {

    /**
     * Обработчик custom'ной логики частичного обновления.
     *
     * @param oldEssence старое значение
     * @param newEssence новое значение
     * @return бизнес-объект
     */
    E processPartialUpdate(E oldEssence, E newEssence);
}
