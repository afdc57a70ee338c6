/*
 * Empties a table whose name matches case-insensitively, returning a table with the same columns
 * and primary keys but no rows.
 */
package ru.torrario.util.test.modifier.dbunit;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.ITable;

import ru.torrario.util.test.modifier.ITableModifier;

/**
 * Модификатор с очисткой таблицы по её названию
 *
 */
public class TruncateTableModifier implements ITableModifier {
    private final String tableName;

    /**
     * Constructs modifier
     *
     * @param tableName  Название таблицы
     */
    public TruncateTableModifier(String tableName) {
        this.tableName = tableName.toUpperCase();
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        return table.getTableMetaData().getTableName().toUpperCase().equals(tableName);
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        // The new metadata takes the stored upper-cased name, so input table "orders" comes back
        // named "ORDERS"; no rows are copied.
        return new DefaultTable(new DefaultTableMetaData(tableName, table.getTableMetaData().getColumns(), table.getTableMetaData().getPrimaryKeys()));
    }
}
