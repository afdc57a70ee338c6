/*
 * Wraps another IDataTypeFactory and swaps in a lenient timestamp type for chosen columns. The
 * four-argument createDataType checks the column set against the bare column name and against
 * TABLE.COLUMN. The two-argument form has no names to check and delegates unchanged.
 */
package org.dbunit.dataset.datatype;

import java.sql.Timestamp;
import java.util.Set;

/**
 * Types from the base factory, except that the timestamp columns named in the set ("COLUMN" or
 * "TABLE.COLUMN") compare equal when they differ by at most the tolerance in milliseconds.
 */
public class TimestampTolerantDataTypeFactory implements IDataTypeFactory {

    private final IDataTypeFactory baseFactory;
    private final Set<String> tolerantTimestampColumns;
    /**
     * One shared instance serves every tolerant column, since it keeps no per-column state.
     */
    private final DataType tolerantTimestamp;

    public TimestampTolerantDataTypeFactory(IDataTypeFactory baseFactory, Set<String> tolerantTimestampColumns, final int tolerance) {
        this.baseFactory = baseFactory;
        this.tolerantTimestampColumns = tolerantTimestampColumns;
        this.tolerantTimestamp = new TimestampDataType() {
            @Override
            protected int compareNonNulls(Object value1, Object value2) throws TypeCastException {
                long difference = ((Timestamp) value1).getTime() - ((Timestamp) value2).getTime();
                // With a tolerance of 1000, values of 5000 and 5900 ms differ by 900 and compare
                // as 0, meaning equal. At 5000 and 6500 the difference is -1500, so signum gives
                // -1 and the usual ordering applies.
                return Math.abs(difference) <= tolerance ? 0 : Long.signum(difference);
            }
        };
    }

    @Override
    public DataType createDataType(int sqlType, String sqlTypeName) throws DataTypeException {
        return baseFactory.createDataType(sqlType, sqlTypeName);
    }

    @Override
    public DataType createDataType(int sqlType, String sqlTypeName, String tableName, String columnName) throws DataTypeException {
        DataType dataType = baseFactory.createDataType(sqlType, sqlTypeName, tableName, columnName);
        boolean tolerant = tolerantTimestampColumns.contains(columnName) || tolerantTimestampColumns.contains(tableName + "." + columnName);
        // A listed column keeps the base type unless that type is a TimestampDataType, so listing
        // a non-timestamp column has no effect.
        return tolerant && dataType instanceof TimestampDataType ? tolerantTimestamp : dataType;
    }
}
