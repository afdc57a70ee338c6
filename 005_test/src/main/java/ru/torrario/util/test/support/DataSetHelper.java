/*
 * Builds, reshapes and applies DbUnit data sets for database tests. DataSetType turns each file
 * into an IDataSet: XML and XLS files directly, and a directory of CSV files as one set.
 * createDataSet merges several such sets into a CompositeDataSet. The table helpers (rename, add
 * or remove a column, replace a table) and placeholder replacement can then rewrite the result.
 * doWithDataSet pushes it through a DatabaseOperation on a connection borrowed from a
 * Spring-managed DataSource. createBlobsReplacements yields a placeholder map of the shape
 * fillReplacementObjects takes, and the class keeps no state besides constants.
 */
package ru.torrario.util.test.support;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.database.IMetadataHandler;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.CompositeDataSet;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.ReplacementDataSet;
import org.dbunit.dataset.csv.CsvEmptyAsNullDataSet;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.datatype.IDataTypeFactory;
import org.dbunit.dataset.excel.TrimmedXlsDataSet;
import org.dbunit.dataset.xml.XmlDataSet;
import org.dbunit.operation.DatabaseOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.CollectionUtils;

import ru.torrario.util.core.StringUtil;
import ru.torrario.util.core.collection.ArrayUtil;
import ru.torrario.util.io.IOUtils;

/**
 * Abstract with a protected constructor, so it is only used through its static methods or through
 * subclasses.
 */
public abstract class DataSetHelper {

    private final static Logger LOG = LoggerFactory.getLogger(DataSetHelper.class);

    private static final String BLOBS_DIRECTORY = "blobs";
    /**
     * Format for blob placeholder keys: a file "photo.xml" in the blobs directory becomes the key
     * "${blob:photo}".
     */
    private static final String BLOB_PLACEHOLDER_PATTERN = "${blob:%s}";

    protected DataSetHelper() {}

    /**
     * The connection comes from DataSourceUtils, so a connection bound to the current Spring
     * transaction is reused and the operation sees its uncommitted data. The finally block hands
     * it back with releaseConnection rather than closing it, which keeps a transaction-bound
     * connection open.
     */
    public static void doWithDataSet(DataSource dataSource, String schemaName, IDataTypeFactory dataTypeFactory, IMetadataHandler metadataHandler, IDataSet dataSet, DatabaseOperation databaseOperation) throws Exception {
        Connection realConnection = DataSourceUtils.getConnection(dataSource);
        try {
            IDatabaseConnection connection = new DatabaseConnection(realConnection, schemaName);
            // With empty fields allowed, empty strings in the data set are written as values
            // instead of DbUnit rejecting them.
            connection.getConfig().setProperty(DatabaseConfig.FEATURE_ALLOW_EMPTY_FIELDS, Boolean.TRUE);
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, dataTypeFactory);
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, metadataHandler);
            databaseOperation.execute(connection, dataSet);
        } finally {
            DataSourceUtils.releaseConnection(realConnection, dataSource);
        }
    }

    /**
     * Returns null for a null or empty collection. One file yields its data set as is, while
     * several are wrapped in one CompositeDataSet in the collection's order.
     */
    public static IDataSet createDataSet(Collection<File> files) throws IOException, DataSetException {
        if (!CollectionUtils.isEmpty(files)) {
            List<IDataSet> dataSets = Lists.newArrayListWithExpectedSize(files.size());
            for (File file : files) dataSets.add(DataSetType.createDataSet(file));
            return dataSets.size() == 1 ? dataSets.get(0) : new CompositeDataSet(ArrayUtil.toArray(IDataSet.class, dataSets));
        }
        return null;
    }

    /**
     * Arrays.asList needs a non-null array, so a null argument throws NullPointerException here
     * instead of returning null.
     */
    public static IDataSet createDataSet(File[] files) throws IOException, DataSetException {
        return createDataSet(Arrays.asList(files));
    }

    /**
     * Returns a new DefaultTable and leaves the input untouched. Only the name of each mapped
     * column changes; type, nullability, default, remarks, auto-increment and position are copied,
     * and the primary keys are passed on as they were. Every key must name an existing column,
     * since getColumnIndex throws for an unknown one.
     */
    public static ITable renameColumns(ITable table, Map<String, String> oldToNewColumnNames) throws DataSetException {
        Column[] oldColumns = table.getTableMetaData().getColumns();
        // A clone, so swapping entries does not alter the source table's metadata array.
        Column[] newColumns = (Column[]) ArrayUtils.clone(oldColumns);
        for (Map.Entry<String, String> oldToNew : oldToNewColumnNames.entrySet()) {
            String oldColumnName = oldToNew.getKey();
            String newColumnName = oldToNew.getValue();

            int oldColumnIndex = table.getTableMetaData().getColumnIndex(oldColumnName);
            Column oc = oldColumns[oldColumnIndex];
            newColumns[oldColumnIndex] = new Column(newColumnName, oc.getDataType(), oc.getSqlTypeName(), oc.getNullable(), oc.getDefaultValue(), oc.getRemarks(), oc.getAutoIncrement());
        }

        ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(), newColumns, table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);
        // Values are read by the old column names, which are the only ones the source table knows.
        // They are stored by position, which is the same in the new metadata.
        for (int i = 0; i < table.getRowCount(); i++) {
            Object[] rowValues = new Object[oldColumns.length];
            for (int j = 0; j < oldColumns.length; j++)
                rowValues[j] = table.getValue(i, oldColumns[j].getColumnName());
            newTable.addRow(rowValues);
        }
        return newTable;
    }

    /**
     * Appends a VARCHAR column at the end. valueProvider receives the zero-based row index, so for
     * a 3-row table it is called with 0, 1 and 2, and its results fill the new column.
     */
    public static ITable addColumn(ITable table, String columnName, Function<Integer, Object> valueProvider) throws DataSetException {
        Column newColumn = new Column(columnName, DataType.VARCHAR);
        Column[] newColumns = (Column[]) ArrayUtils.add(table.getTableMetaData().getColumns(), newColumn);

        ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(), newColumns, table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);
        for (int i = 0; i < table.getRowCount(); i++) {
            Object[] rowValues = new Object[newColumns.length];
            // The last slot belongs to the new column, so copying stops one column short.
            for (int j = 0; j < newColumns.length - 1; j++)
                rowValues[j] = table.getValue(i, newColumns[j].getColumnName());
            rowValues[newColumns.length - 1] = valueProvider.apply(i);
            newTable.addRow(rowValues);
        }
        return newTable;
    }

    /**
     * Keeps the table order of the original set and swaps in the given table where the name
     * matches exactly (case-sensitive). If no name matches, the result holds only the original
     * tables and the given one is not added.
     */
    public static IDataSet replaceTableInDataSet(IDataSet dataSet, ITable table) throws DataSetException {
        DefaultDataSet modifiedDataSet = new DefaultDataSet();
        for (String name : dataSet.getTableNames())
            if (name.equals(table.getTableMetaData().getTableName()))
                modifiedDataSet.addTable(table);
            else modifiedDataSet.addTable(dataSet.getTable(name));
        return modifiedDataSet;
    }

    public static ITable removeColumn(ITable table, String columnName) throws DataSetException {
        // addTableRows copies rows by the new metadata's column names, so values of the removed
        // column are simply never read.
        Column[] newColumns = (Column[]) ArrayUtils.remove(table.getTableMetaData().getColumns(), table.getTableMetaData().getColumnIndex(columnName));
        ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(), newColumns, table.getTableMetaData().getPrimaryKeys());
        DefaultTable newTable = new DefaultTable(newTableMetaData);
        newTable.addTableRows(table);
        return newTable;
    }

    /**
     * Each key replaces any cell whose whole value equals it. String values are also registered as
     * substring replacements, so a key embedded in longer cell text is replaced too. Non-string
     * values, such as the byte arrays from createBlobsReplacements, only replace whole cells.
     */
    public static IDataSet fillReplacementObjects(IDataSet originalDataSet, Map<String, Object> replacements) {
        ReplacementDataSet dataSet = new ReplacementDataSet(originalDataSet);
        for (Map.Entry<String, Object> replacement : replacements.entrySet()) {
            dataSet.addReplacementObject(replacement.getKey(), replacement.getValue());
            if (replacement.getValue() instanceof String) dataSet.addReplacementSubstring(replacement.getKey(), (String) replacement.getValue());
        }
        return dataSet;
    }

    /**
     * Scans the "blobs" subdirectory for names ending in .xml or .json, ignoring case, and maps
     * each placeholder key to the file's compressed bytes. Gives an empty map when that directory
     * is missing or unreadable. Files sharing a base name, e.g. a.xml and a.json, share one key,
     * and whichever listFiles returns later wins.
     */
    public static Map<String, Object> createBlobsReplacements(File directory) {
        Map<String, Object> replacements = new HashMap<String, Object>();
        File blobsDir = new File(directory, BLOBS_DIRECTORY);
        if (blobsDir.exists() && blobsDir.isDirectory() && blobsDir.canRead()) {
            File[] blobs = blobsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".xml") || name.toLowerCase().endsWith(".json");
                }
            });
            for (File blobFile : blobs) try {
                byte[] xlsBytes = FileUtils.readFileToByteArray(blobFile);
                // The compressor is chosen by suffix alone: .xml uses compressByteArray, and the
                // other files that passed the filter (.json) use compressByteArrayLZF.
                byte[] compressedBytes = blobFile.getName().toLowerCase().endsWith(".xml") ? IOUtils.compressByteArray(xlsBytes) : IOUtils.compressByteArrayLZF(xlsBytes);
                String fileName = FilenameUtils.getBaseName(blobFile.getName());
                String placeholder = String.format(BLOB_PLACEHOLDER_PATTERN, fileName);
                replacements.put(placeholder, compressedBytes);
            } catch (IOException swallowed) {
                LOG.warn("Could not read blob file " + blobFile.getName() + ". File will be ignored. Reason is:", swallowed);
            }
        }
        return replacements;
    }

    /**
     * Gives one LinkedHashMap per row, keyed by column name in metadata order, with values as the
     * table returns them. An empty table gives an empty list.
     */
    public static List<Map<String, Object>> readFully(ITable table) throws DataSetException {
        ITableMetaData meta = table.getTableMetaData();
        Column[] columns = meta.getColumns();

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(table.getRowCount());
        for (int rowIdx = 0; rowIdx < table.getRowCount(); rowIdx++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>(columns.length);
            for (int colIdx = 0; colIdx < columns.length; colIdx++) {
                String columnName = columns[colIdx].getColumnName();
                Object columnValue = table.getValue(rowIdx, columnName);
                row.put(columnName, columnValue);
            }
            rows.add(row);
        }
        return rows;
    }

    public static enum DataSetType {
        /**
         * XML and XLS patterns are regexes matched against the whole name, case-sensitively, so
         * "dbStart.xml" matches but "DBSTART.XML" does not. The CSV pattern is a literal suffix
         * used with endsWith and replace.
         */
        XML(".*\\.xml"), CSV(".csv"), XLS(".*\\.xls");

        private final String pattern;

        DataSetType(String pattern) {
            this.pattern = pattern;
        }

        /**
         * The name is checked first: XML goes to XmlDataSet and XLS to TrimmedXlsDataSet;
         * otherwise a directory is read as a CSV set. Any other file, or a directory without CSV
         * files, throws UnsupportedOperationException.
         */
        public static IDataSet createDataSet(File dataSetFile) throws IOException, DataSetException {
            String fileName = dataSetFile.getName();
            // XmlDataSet loads its content in the constructor, so the stream can be closed when
            // the method returns.
            if (fileName.matches(XML.pattern)) try (FileInputStream in = new FileInputStream(dataSetFile)) {
                return new XmlDataSet(in);
            }
            else if (fileName.matches(XLS.pattern)) return new TrimmedXlsDataSet(dataSetFile);
            else if (dataSetFile.isDirectory()) {
                List<String> csvFiles = new ArrayList<String>();
                boolean tableOrderingFound = false;
                for (File file : dataSetFile.listFiles()) {
                    // Table names come from file names: "users.csv" gives "USERS".
                    if (file.getName().endsWith(CSV.pattern)) csvFiles.add(file.getName().replace(CSV.pattern, "").toUpperCase());
                    else if ("table-ordering.txt".equals(file.getName())) tableOrderingFound = true;
                }

                if (!csvFiles.isEmpty()) {
                    // The CSV data set reads its table list from table-ordering.txt. When that
                    // file is missing, one is written into the directory listing the tables one
                    // per line in listFiles order. An existing file is left as is, so its order is
                    // kept.
                    if (!tableOrderingFound) {
                        String tablesList = StringUtil.join("\n", csvFiles);
                        FileUtils.write(new File(dataSetFile, "table-ordering.txt"), tablesList, StandardCharsets.UTF_8);
                    }
                    return new CsvEmptyAsNullDataSet(dataSetFile);
                }
            }
            throw new UnsupportedOperationException(String.format("File with name '%s' unsupported", fileName));
        }
    }
}
