/*
 * Loads a workbook through XlsDataSet, then rebuilds each table as a DefaultTable with blank
 * trailing rows removed and string values trimmed. The copies are made once in the constructor and
 * served by the overridden createIterator, so later reads see only the cleaned tables.
 */
package org.dbunit.dataset.excel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableIterator;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableIterator;

/**
 * An {@link XlsDataSet} whose text values are trimmed and whose empty trailing rows are dropped.
 */
public class TrimmedXlsDataSet extends XlsDataSet {

    private final List<ITable> tables = new ArrayList<>();

    public TrimmedXlsDataSet(File file) throws IOException, DataSetException {
        super(file);
        // super.createIterator is called explicitly because this class's own override would read
        // the tables list, which is still empty at this point.
        for (ITableIterator iterator = super.createIterator(false); iterator.next(); ) {
            ITable table = iterator.getTable();
            Column[] columns = table.getTableMetaData().getColumns();
            // rowCount shrinks from the end while the last remaining row is blank: 5 rows whose
            // rows 4 and 5 are blank leave 3. Blank rows in the middle are kept.
            int rowCount = table.getRowCount();
            while (rowCount > 0 && isEmptyRow(table, columns, rowCount - 1)) rowCount--;

            DefaultTable trimmed = new DefaultTable(table.getTableMetaData());
            for (int row = 0; row < rowCount; row++) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    Object value = table.getValue(row, columns[i].getColumnName());
                    // Only String values are trimmed; numbers, dates and nulls are copied as they
                    // are.
                    values[i] = value instanceof String ? ((String) value).trim() : value;
                }
                trimmed.addRow(values);
            }
            tables.add(trimmed);
        }
    }

    private static boolean isEmptyRow(ITable table, Column[] columns, int row) throws DataSetException {
        for (Column column : columns) {
            Object value = table.getValue(row, column.getColumnName());
            // A cell counts as blank when it is null or its text is only whitespace.
            if (value != null && !value.toString().trim().isEmpty()) return false;
        }
        return true;
    }

    @Override
    protected ITableIterator createIterator(boolean reversed) {
        // Builds a new array on each call over the cleaned tables, honouring the reversed flag.
        return new DefaultTableIterator(tables.toArray(new ITable[0]), reversed);
    }
}
