package ru.torrario.util.test.modifier.dbunit;

import com.google.common.base.Function;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;

import ru.torrario.util.test.modifier.ITableModifier;
import ru.torrario.util.test.support.DataSetHelper;

/**
 * Модификатор с добавлением колонки со значением по умолчанию
 *
 */
public class AddColumnModifier implements ITableModifier {
    private final String tableName;
    private final String columnName;
    private final String defaultValue;

    /**
     * Constructs modifier
     *
     * @param tableName    table name in scope of which column should be isApplied
     * @param columnName   column name which should be added
     * @param defaultValue specified for all existed rows
     */
    public AddColumnModifier(
            String tableName,
            String columnName,
            String defaultValue) {
        // Names are stored upper-cased so the table name can be compared ignoring case; the added
        // column always gets the upper-cased name.
        this.tableName = tableName.toUpperCase();
        this.columnName = columnName.toUpperCase();
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        // Matches on table name alone and does not check whether the column already exists.
        return table.getTableMetaData().getTableName().toUpperCase().equals(tableName);
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        return DataSetHelper.addColumn(table, columnName, new Function<Integer, Object>() {
            @Override
            public Object apply(Integer rowNum) {
                return defaultValue;
            }
        });
    }
}
