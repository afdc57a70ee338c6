package ru.torrario.util.test.modifier.dbunit;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.NoSuchColumnException;

import ru.torrario.util.test.modifier.ITableModifier;
import ru.torrario.util.test.support.DataSetHelper;

/**
 * Модификатор с удалением колонки по названию таблицы и столбца
 *
 */
public class DeleteColumnModifier implements ITableModifier {
    private final String tableName;
    private final String columnName;

    /**
     * Constructs modifier
     *
     * @param tableName  table name in scope of which column should be isApplied
     * @param columnName column name which should be deleted
     */
    public DeleteColumnModifier(
            String tableName,
            String columnName) {
        // Both names are upper-cased; the table name is compared ignoring case and the column is
        // looked up by its upper-cased name.
        this.tableName = tableName.toUpperCase();
        this.columnName = columnName.toUpperCase();
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        if (!table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
            return false;
        }
        // getColumnIndex throws NoSuchColumnException for an absent column, which serves as the
        // existence test; other DataSetExceptions propagate.
        try {
            table.getTableMetaData().getColumnIndex(columnName);
            return true;
        } catch (NoSuchColumnException e) {
            return false;
        }
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        return DataSetHelper.removeColumn(table, columnName);
    }
}
