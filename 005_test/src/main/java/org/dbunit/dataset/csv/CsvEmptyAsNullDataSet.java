/*
 * Reads a directory of CSV files like CsvDataSet, but replaces each empty-string field with null
 * in place before the row goes on, so empty cells become null values.
 */
package org.dbunit.dataset.csv;

import java.io.File;

import org.dbunit.dataset.DataSetException;

/**
 * A {@link CsvDataSet} that reads empty fields as null.
 */
public class CsvEmptyAsNullDataSet extends CsvDataSet {

    public CsvEmptyAsNullDataSet(File dir) throws DataSetException {
        super(dir);
    }

    @Override
    public void row(Object[] values) throws DataSetException {
        for (int i = 0; i < values.length; i++) {
            if ("".equals(values[i])) values[i] = null;
        }
        super.row(values);
    }
}
