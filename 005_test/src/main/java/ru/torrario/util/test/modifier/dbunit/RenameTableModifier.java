package ru.torrario.util.test.modifier.dbunit;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;

import ru.torrario.util.test.modifier.ITableModifier;

/**
 * Модификатор с переименованием таблицы, включая её поля
 *
 */
public class RenameTableModifier implements ITableModifier {
    private final String oldTableName;
    private final String newTableName;

    /**
     * Constructs modifier
     *
     * @param oldTableName table name which should be rename
     * @param newTableName table name to which old should be renamed
     */
    public RenameTableModifier(
            String oldTableName,
            String newTableName) {
        this.oldTableName = oldTableName.toUpperCase();
        // The new name is stored upper-cased, so the renamed table's name is always upper case.
        this.newTableName = newTableName.toUpperCase();
    }

    @Override
    public boolean isApplied(ITable table) {
        return table.getTableMetaData().getTableName().toUpperCase().equals(oldTableName);
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        // Columns and primary keys carry over unchanged; only the name differs.
        ITableMetaData newTableMetaData = new DefaultTableMetaData(newTableName, table.getTableMetaData().getColumns(), table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);
        // All rows are copied from the source into the new table.
        newTable.addTableRows(table);
        return newTable;
    }
}
