package ru.torrario.util.test.modifier.dbunit;

import java.util.HashMap;
import java.util.Map;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.NoSuchColumnException;

import ru.torrario.util.test.modifier.ITableModifier;
import ru.torrario.util.test.support.DataSetHelper;

/**
 * Модификатор с переименованием колонки
 *
 */
public class RenameColumnModifier implements ITableModifier {
    private final String tableName;
    private final String oldColumnName;
    private final Map<String, String> oldToNewNames;

    /**
     * Constructs modifier
     *
     * @param tableName     table name in scope of which column should be isApplied
     * @param oldColumnName old column name which should be rename
     * @param newColumnName new column name which should be rename
     */
    public RenameColumnModifier(
            String tableName,
            String oldColumnName,
            String newColumnName) {
        this.tableName = tableName.toUpperCase();
        // The upper-cased name is used only for the existence check in isApplied.
        this.oldColumnName = oldColumnName.toUpperCase();
        this.oldToNewNames = new HashMap<>();
        // The map key keeps the caller's original case, unlike oldColumnName, and the new name is
        // not upper-cased either.
        this.oldToNewNames.put(oldColumnName, newColumnName);
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        if (!table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
            return false;
        }
        // An absent column shows up as NoSuchColumnException, which means the modifier does not
        // apply.
        try {
            table.getTableMetaData().getColumnIndex(oldColumnName);
            return true;
        } catch (NoSuchColumnException e) {
            return false;
        }
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        return DataSetHelper.renameColumns(table, oldToNewNames);
    }
}
