package ru.torrario.util.test.modifier;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;

/**
 * Модификатор DBUnit наборов.
 * @see DataSetException
 */
public interface ITableModifier {

    /** Обозначение любой таблицы/колонки */
    String KEYWORD_ANY = "ANY";

    /**
     * Таблица подходит для модификации?<br />
     * Например, для поиска таблицы я искомым именем:
     * <pre><code>
     * protected boolean applyTable(ITable dataTable) {
     *     try {
     *         return dataTable.getTableMetaData().getTableName().toLowerCase().contains(originTable.toLowerCase());
     *     } catch (DataSetException e) {
     *         return false;
     *     }
     * }
     * </code></pre>
     */
    boolean isApplied(ITable dataTable) throws DataSetException;

    /**
     * Создание {@link ITable} модифицированной таблицы. <b>По возможности, все операции производятся с {@code dataTable} через
     * обобщенный интерфейс. Создаваемые объекты должны иметь ТОЛЬКО необходимую для результирующего {@link ITable} информацию.</b>
     */
    ITable modifyTable(ITable dataTable) throws DataSetException;
}
