package org.dbunit.dataset.common;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.filter.DefaultColumnFilter;

/**
 * The same data set without its commented tables and columns: those whose names start with "#".
 */
public class SkipCommentsDataSetWrapper extends DefaultDataSet {

    private static final String COMMENT = "#";

    public SkipCommentsDataSetWrapper(IDataSet dataSet) throws DataSetException {
        for (ITable table : dataSet.getTables()) {
            if (!table.getTableMetaData().getTableName().startsWith(COMMENT))
                addTable(DefaultColumnFilter.excludedColumnsTable(table, new String[]{COMMENT + "*"}));
        }
    }
}
