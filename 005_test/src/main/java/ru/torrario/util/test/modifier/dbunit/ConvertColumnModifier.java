package ru.torrario.util.test.modifier.dbunit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;

import ru.torrario.util.core.StringUtil;
import ru.torrario.util.test.modifier.ITableModifier;

/**
 * Модификатор с преобразованием значения в ячейке
 */
public class ConvertColumnModifier implements ITableModifier {
    /**
     * Наименование исходной таблицы; значение ANY маркирует любую таблицу
     */
    private final String tableName;
    /**
     * PATTERN значений, маркерующий набор колонок исходной таблицы, в которые
     * заносится значение
     */
    private final Pattern columnNamePattern;
    private final String oldColumnValue;
    private final String newColumnValue;

    /**
     * Constructs modifier
     *
     * @param tableName      - наименование исходной таблицы
     * @param columnName     - PATTERN колонок исходной таблицы, в которые заносится значение
     * @param oldColumnValue - исходное преобразуемое значение
     * @param newColumnValue - новое значение для заполнения исходного PATTERN
     */
    public ConvertColumnModifier(
            String tableName,
            String columnName,
            String oldColumnValue,
            String newColumnValue) {
        this.tableName = tableName.toUpperCase();
        // The pattern must match the whole column name (matches(), not find()), ignoring case.
        this.columnNamePattern = Pattern.compile(columnName, Pattern.CASE_INSENSITIVE);
        this.oldColumnValue = oldColumnValue;
        this.newColumnValue = newColumnValue;
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        // ANY skips the table-name check, but at least one column must still match the pattern.
        if (!KEYWORD_ANY.equals(tableName) && !table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
            return false;
        }
        Collection<Column> matchedColumns = Arrays.stream(table.getTableMetaData().getColumns())
                .filter(column -> columnNamePattern.matcher(column.getColumnName()).matches())
                .collect(Collectors.toList());
        // With no matching column there is nothing to convert.
        if (matchedColumns.isEmpty()) {
            return false;
        }
        for (int i = 0; i < table.getRowCount(); i++) {
            for (Column matchedColumn : matchedColumns) {
                Object value = table.getValue(i, matchedColumn.getColumnName());
                // A null cell reads as an empty string and other non-string cells by toString(),
                // so numbers are matched by their text.
                String stringValue = value == null ? "" : value instanceof String ? (String) value : value.toString();
                // Empty cells never count, so the modifier applies only when some non-empty
                // matched cell contains oldColumnValue.
                if (!StringUtil.isEmpty(stringValue) && stringValue.contains(oldColumnValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        Column[] columns = table.getTableMetaData().getColumns();
        Set<String> matchedColumns = Arrays.stream(columns)
                .filter(column -> columnNamePattern.matcher(column.getColumnName()).matches())
                .map(Column::getColumnName)
                .collect(Collectors.toSet());
        // The copy keeps the source's name, columns and primary keys; only cell values change.
        ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(), columns, table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);

        for (int i = 0; i < table.getRowCount(); i++) {
            Object[] rowValues = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) {
                String columnName = columns[j].getColumnName();
                if (matchedColumns.contains(columnName)) {
                    Object value = table.getValue(i, columnName);
                    String existedValue = value == null ? "" : value instanceof String ? (String) value : value.toString();
                    // Both values are literal text. A converted cell becomes a String even if it
                    // held a number, e.g. 105 with old "0" and new "9" gives "195"; cells without
                    // the text keep their original object.
                    rowValues[j] = existedValue.contains(oldColumnValue) ? existedValue.replace(oldColumnValue, newColumnValue) : value;
                } else {
                    rowValues[j] = table.getValue(i, columnName);
                }
            }
            newTable.addRow(rowValues);
        }
        return newTable;
    }
}
