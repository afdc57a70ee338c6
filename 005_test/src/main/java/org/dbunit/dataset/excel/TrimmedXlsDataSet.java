package org.dbunit.dataset.excel;

import java.io.File;
import java.io.IOException;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.ITable;

/**
 * An XLS data set like {@link XlsDataSet} whose text values are trimmed and whose empty trailing
 * rows are dropped.
 */
public class TrimmedXlsDataSet extends DefaultDataSet {

    public TrimmedXlsDataSet(File file) throws IOException, DataSetException {
        for (ITable table : new XlsDataSet(file).getTables()) {
            Column[] columns = table.getTableMetaData().getColumns();
            int rowCount = table.getRowCount();
            while (rowCount > 0 && isEmptyRow(table, columns, rowCount - 1)) rowCount--;

            DefaultTable trimmed = new DefaultTable(table.getTableMetaData());
            for (int row = 0; row < rowCount; row++) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    Object value = table.getValue(row, columns[i].getColumnName());
                    values[i] = value instanceof String ? ((String) value).trim() : value;
                }
                trimmed.addRow(values);
            }
            addTable(trimmed);
        }
    }

    private static boolean isEmptyRow(ITable table, Column[] columns, int row) throws DataSetException {
        for (Column column : columns) {
            Object value = table.getValue(row, column.getColumnName());
            if (value != null && !value.toString().trim().isEmpty()) return false;
        }
        return true;
    }
}
