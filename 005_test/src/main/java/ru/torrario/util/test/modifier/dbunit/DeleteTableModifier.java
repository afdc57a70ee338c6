package ru.torrario.util.test.modifier.dbunit;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;

import ru.torrario.util.test.modifier.ITableModifier;

/**
 * Модификатор с удалением таблицы по её названию
 *
 */
public class DeleteTableModifier implements ITableModifier {
    private final String tableName;

    /**
     * Constructs modifier
     *
     * @param tableName table name which should be deleted
     */
    public DeleteTableModifier(String tableName) {
        this.tableName = tableName.toUpperCase();
    }

    @Override
    public boolean isApplied(ITable table) {
        // Matches on table name alone, ignoring case.
        return table.getTableMetaData().getTableName().toUpperCase().equals(tableName);
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        // Always returns null instead of a table, even when the table has rows.
        return null;
    }
}
