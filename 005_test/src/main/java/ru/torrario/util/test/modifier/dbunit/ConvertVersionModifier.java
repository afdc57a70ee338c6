/*
 * Rewrites the VERSION column of a DbUnit table so that each non-zero version equals ID_<name>
 * minus HID_<name> plus one, where <name> is the table name, or just PARTY for tables whose name
 * ends in PARTY. isApplied picks a table by name unless the stored name equals KEYWORD_ANY. It
 * requires a VERSION column and answers true as soon as one non-zero row disagrees with the
 * formula. modifyTable then builds a new table with the same metadata, recomputing each VERSION
 * cell not equal to "0" and copying every other cell unchanged.
 */
package ru.torrario.util.test.modifier.dbunit;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.NoSuchColumnException;

import ru.torrario.util.test.modifier.ITableModifier;

/**
 * Модификатор с преобразованием значения версии в ячейке VERSION
 *
 */
public class ConvertVersionModifier implements ITableModifier {
    /**
     * Имя колонки, в которой устанавливается версия
     */
    private static final String VERSION_COLUMN_NAME = "VERSION";
    private static final String PARTY_TABLE_NAME_POSTFIX = "PARTY";
    private static final String ID_COLUMN_NAME_POSTFIX = "ID_";
    private static final String HID_COLUMN_NAME_POSTFIX = "HID_";
    private static final long ZERO_VERSION = 0L;
    /**
     * наименование исходной таблицы
     */
    private final String tableName;


    /**
     * Constructs modifier
     *
     * @param tableName    table name in scope of which column should be isApplied
     */
    public ConvertVersionModifier(
            String tableName) {
        // Upper-cased once here so isApplied can compare against the upper-cased metadata name.
        this.tableName = tableName.toUpperCase();
    }

    private String getIdColumnName(String tableName) {
        return ID_COLUMN_NAME_POSTFIX + normalizeTableName(tableName);
    }

    private String getHidColumnName(String tableName) {
        return HID_COLUMN_NAME_POSTFIX + normalizeTableName(tableName);
    }

    private String normalizeTableName(String tableName) {
        // Any name ending in PARTY collapses to PARTY, so CLIENT_PARTY reads ID_PARTY and
        // HID_PARTY, while ORDERS reads ID_ORDERS and HID_ORDERS.
        return tableName.endsWith(PARTY_TABLE_NAME_POSTFIX) ? PARTY_TABLE_NAME_POSTFIX : tableName;
    }

    @Override
    public boolean isApplied(ITable table) throws DataSetException {
        if (!KEYWORD_ANY.equals(tableName) && !table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
            return false;
        }
        try {
            // Used only as an existence check: a missing VERSION column throws
            // NoSuchColumnException, which means there is nothing to convert.
            table.getTableMetaData().getColumnIndex(VERSION_COLUMN_NAME);
        } catch (NoSuchColumnException e) {
            return false;
        }
        for (int i = 0; i < table.getRowCount(); i++) {
            // VERSION, ID and HID cells are read through toString and parsed as long, so they must
            // hold integer text; zero-version rows skip the ID and HID lookup entirely.
            Long version = Long.parseLong(table.getValue(i, VERSION_COLUMN_NAME).toString());
            if (!version.equals(ZERO_VERSION)) {
                String currentTableName = table.getTableMetaData().getTableName();
                String idColumnName = getIdColumnName(currentTableName);
                String hidColumnName = getHidColumnName(currentTableName);
                String idValue = table.getValue(i, idColumnName).toString();
                String hidValue = table.getValue(i, hidColumnName).toString();
                // Example: ID 10 and HID 7 expect version 4, so a stored version of 2 makes the
                // table need conversion.
                if (!version.equals(Long.parseLong(idValue) - Long.parseLong(hidValue) + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ITable modifyTable(ITable table) throws DataSetException {
        Column[] columns = table.getTableMetaData().getColumns();
        int convertedColumnIndex = table.getTableMetaData().getColumnIndex(VERSION_COLUMN_NAME);
        String currentTableName = table.getTableMetaData().getTableName();
        String idColumnName = getIdColumnName(currentTableName);
        String hidColumnName = getHidColumnName(currentTableName);
        // The source table is left untouched; the result keeps its name, columns and primary keys.
        ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(), columns, table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);

        for (int i = 0; i < table.getRowCount(); i++) {
            Object[] rowValues = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) {
                if (j == convertedColumnIndex) {
                    String existedValue = table.getValue(i, columns[j].getColumnName()).toString();
                    // Only the exact text "0" keeps the original cell object; every other value is
                    // replaced by the formula result as a String.
                    if (!"0".equals(existedValue)) {
                        String idValue = table.getValue(i, idColumnName).toString();
                        String hidValue = table.getValue(i, hidColumnName).toString();
                        rowValues[j] = String.valueOf(Long.parseLong(idValue) - Long.parseLong(hidValue) + 1);
                    } else {
                        rowValues[j] = table.getValue(i, columns[j].getColumnName());
                    }
                } else {
                    rowValues[j] = table.getValue(i, columns[j].getColumnName());
                }
            }
            newTable.addRow(rowValues);
        }
        return newTable;
    }
}
