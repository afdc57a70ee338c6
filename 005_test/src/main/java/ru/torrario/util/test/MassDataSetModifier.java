/*
 * Walks a directory tree, loads every DbUnit dataset whose file name matches one of the given
 * regular expressions, runs a chain of table modifiers over each table and writes the dataset back
 * in its original format (XML, XLS or CSV) only when at least one modifier applied. The nested
 * ModifierOptions turns command-line options into DataTableModifier instances in a fixed order,
 * independent of the order they were typed in. Every modifier works as a pair of calls: isApplied
 * decides from the table whether it matches, and only then modifyTable builds a new DefaultTable,
 * or returns null to drop the table. Table and column names given on the command line are
 * upper-cased, so matching against table names is case-insensitive.
 */
package ru.torrario.util.test;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.DefaultTableMetaData;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.NoSuchColumnException;
import org.dbunit.dataset.csv.CsvDataSet;
import org.dbunit.dataset.csv.CsvDataSetWriter;
import org.dbunit.dataset.datatype.DataType;
import org.dbunit.dataset.excel.XlsDataSet;
import org.dbunit.dataset.excel.XlsDataSetTextFormatWriter;
import org.dbunit.dataset.xml.XmlDataSet;
import org.dbunit.dataset.xml.XmlDataSetClearWriter;

import ru.torrario.util.core.ExceptionUtil;
import ru.torrario.util.test.support.DataSetHelper;

/**
 * Утилита для автоматизированного массового изменения датасетов, в режимах:
 * <ul>
 * <li>Переименование таблицы</li>
 * <li>Удаление таблицы</li>
 * <li>Переименование колонки</li>
 * <li>Удаление колонки</li>
 * <li>Замена значения колонки</li>
 * <li>Добавление колонки</li>
 * <li>Пересчет колонки версии</li>
 * </ul>
 */
public class MassDataSetModifier {

    /**
     * Table name that ConvertColumnModifier and ConvertVersionModifier accept as "every table".
     * Since their table names are upper-cased, "any" typed on the command line matches as well.
     */
    private static final String KEYWORD_ANY = "ANY";

    /**
     * Argument errors are handled inside ModifierOptions, which exits the process. Any exception
     * from the scan itself propagates out of main.
     */
    public static void main(String[] args) throws Exception {
        ModifierOptions options = new ModifierOptions(args);
        new MassDataSetModifier().modifyAllDataSets(options.getRootDirectory(),
                                                    options.getDataSetFilePatterns(),
                                                    options.getDataTableModifiers());
    }

    /**
     * Scans breadth-first from rootDirectory and modifies each matching file in place. The
     * patterns are regular expressions tested against the bare file name, not the path. The
     * modifiers are applied in array order to every table of every dataset.
     */
    public void modifyAllDataSets(File rootDirectory, String[] dataSetFilePatterns, DataTableModifier[] dataTableModifiers) throws Exception {
        // These checks run only when assertions are enabled with -ea. Without them, a missing
        // directory surfaces later as an exception from the scan loop.
        assert rootDirectory != null && rootDirectory.exists() && rootDirectory.isDirectory() : "Wrong rootDirectory " + rootDirectory + " provided";
        assert dataSetFilePatterns != null && dataSetFilePatterns.length > 0 : "No dataSetFilePatterns provided";
        assert dataTableModifiers != null && dataTableModifiers.length > 0 : "No dataTableModifiers provided";

        // создаем фильтры (средствами Apache Common IO)
        final OrFileFilter dataSetFilesFilter = new OrFileFilter();
        // A file counts as a dataset if any one of the patterns matches its name. For example,
        // patterns ".*\.xml" and ".*\.xls" select both kinds of file.
        for (String filePattern: dataSetFilePatterns) {
            dataSetFilesFilter.addFileFilter(new RegexFileFilter(filePattern));
        }
        // Subdirectories are queued only if their name matches no dataset pattern. A directory
        // that does match is listed as a dataset by the other filter and is never descended into.
        final AndFileFilter nestedDirectoriesFilter = new AndFileFilter(DirectoryFileFilter.DIRECTORY,
                                                                        new NotFileFilter(dataSetFilesFilter));
        // инициализируем обработку дерева директорий
        final Queue<File> scanDirectories = new LinkedList<File>();
        // The queue holds directories still to be visited. Children are appended after the current
        // directory's datasets are processed, which gives level-by-level order.
        scanDirectories.add(rootDirectory);
        File currentDirectory;
        while ((currentDirectory = scanDirectories.poll()) != null) {
            // получаем список файлов датасетов в текущей директории
            final File[] dataSetFiles = currentDirectory.listFiles((FileFilter) dataSetFilesFilter);
            // обрабатываем каждый файл
            for (File dataSetFile: dataSetFiles) {
                // Each file is handled in its own try block. A failure is printed with its stack
                // trace and the scan carries on with the next file. A file whose processing threw
                // before the write step keeps its old contents.
                try {
                    modifyDataSet(dataSetFile, dataTableModifiers);
                } catch (Exception ex) {
                    System.out.println(String.format("Exception modifying dataset %s: %s. StackTrace details: %s",
                                                     dataSetFile,
                                                     ex.getMessage(),
                                                     ExceptionUtil.throwableToString(ex, true)));
                }
            }
            // переходим к дочерним директориям
            scanDirectories.addAll(Arrays.asList(currentDirectory.listFiles((FileFilter) nestedDirectoriesFilter)));
        }
    }

    /**
     * Reads one dataset, builds a modified copy table by table, and overwrites the file only if
     * some modifier's isApplied returned true. Tables no modifier touches are copied into the new
     * dataset unchanged and keep their order.
     */
    private void modifyDataSet(File dataSetFile, DataTableModifier[] dataTableModifiers) throws Exception {
        IDataSet originDataSet = null;
        try {
            // The dataset type is chosen by DataSetHelper from the file. A DataSetException here
            // is reported as a wrong dataset and the file is skipped without being rewritten.
            originDataSet = DataSetHelper.DataSetType.createDataSet(dataSetFile);
        } catch (DataSetException e) {
            System.out.println("Wrong dataset " + dataSetFile);
            return;
        }

        // The output dataset starts empty. Tables are added to it in the original order; a table
        // that a modifier deletes is simply never added.
        final DefaultDataSet modifiedDataSet = new DefaultDataSet();

        boolean changed = false;
        // Modifiers run in sequence on one table. Each receives the table produced by the previous
        // one, so a rename column followed by a convert column both act on the same table.
        for (String tableName: originDataSet.getTableNames()) {
            ITable table = originDataSet.getTable(tableName);
            for (DataTableModifier dataTableModifier: dataTableModifiers) {
                // The applicability test receives the table as read from the original dataset,
                // while modifyTable receives the current, possibly already changed, table. For
                // example, after "-rt A B", a modifier naming table B is still tested against the
                // name A.
                if (dataTableModifier.isApplied(originDataSet.getTable(tableName))) {
                    changed = true;
                    table = dataTableModifier.modifyTable(table);
                    // A null result means the table was deleted. The loop stops here, so later
                    // modifiers never see a null table.
                    if (table == null) {
                        break;
                    }
                }
            }

            // Only surviving tables reach the output, so deleting every table yields an empty
            // dataset that is still written out.
            if (table != null) {
                modifiedDataSet.addTable(table);
            }
        }
        // The flag is set as soon as any modifier applies, even if its result equals the input.
        // Such a file is still rewritten, which may reformat it.
        if (changed) {
            System.out.println("Modify " + dataSetFile);
            // сохраняем результат в рамках нужного формата датасета
            if (originDataSet instanceof XmlDataSet) {
                try (FileOutputStream out = new FileOutputStream(dataSetFile)) {
                    final XmlDataSetClearWriter xmlDataSetWriter = new XmlDataSetClearWriter(out, "UTF-8");
                    xmlDataSetWriter.setIncludeColumnComments(true);
                    xmlDataSetWriter.write(modifiedDataSet);
                }
            } else if (originDataSet instanceof XlsDataSet){
                try (FileOutputStream out = new FileOutputStream(dataSetFile)) {
                    new XlsDataSetTextFormatWriter().write(modifiedDataSet, out);
                }
            } else if (originDataSet instanceof CsvDataSet) {
                // для начала удаляем существующий датасет
                boolean deleted = FileUtils.deleteQuietly(dataSetFile);
                // A CSV dataset is written from scratch, so the old file or directory is removed
                // first. Without this, stale table files could remain beside the new ones. The
                // check fires only when assertions are enabled.
                assert deleted : "Failed to delete " + dataSetFile;
                // а затем записываем с помощью стандартного сохранятора
                CsvDataSetWriter.write(modifiedDataSet, dataSetFile);
            } else {
                // Any dataset class other than the three handled formats fails here.
                // modifyAllDataSets catches the exception and prints it.
                throw new RuntimeException("Unknown class of dataSet " + originDataSet.getClass());
            }
        }
    }

    /**
     * Parses the command line once, in the constructor, and keeps the result for the getters. The
     * required options are -dir and -p; the others each add modifiers.
     */
    private static class ModifierOptions {

        private static final String OPTION_ROOT_DIRECTORY = "dir";
        private static final String OPTION_DATA_SET_FILE_PATTERNS = "p";
        private static final String OPTION_RENAME_TABLE = "rt";
        private static final String OPTION_DELETE_TABLE = "dt";
        private static final String OPTION_RENAME_COLUMN = "rc";
        private static final String OPTION_DELETE_COLUMN = "dc";
        private static final String OPTION_CONVERT_COLUMN = "cc";
        private static final String OPTION_ADD_COLUMN = "ac";
        private static final String OPTION_CONVERT_VERSION = "cv";

        /**
         * Non-null once the constructor returns, because a parse failure ends the process.
         */
        private CommandLine commandLine;

        /**
         * Defines all options through the static OptionBuilder, then parses args. Each option's
         * builder calls must come right before its create call, because the builder holds the
         * settings in shared static state until create consumes them.
         */
        public ModifierOptions(String[] args) {
            // parse command line
            Options options = new Options();
            // dir
            OptionBuilder.isRequired();
            OptionBuilder.withArgName("rootDirectory");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("root directory to search data sets");
            // create returns an option with the settings given since the last create, keyed by the
            // short name.
            Option rootDirectoryOption = OptionBuilder.create(OPTION_ROOT_DIRECTORY);
            options.addOption(rootDirectoryOption);
            // p
            OptionBuilder.isRequired();
            OptionBuilder.withArgName("pattern1 pattern2 ...");
            // hasArgs without a count accepts any number of values, so "-p .*\.xml .*\.xls" yields
            // two patterns.
            OptionBuilder.hasArgs();
            OptionBuilder.withDescription("dataset file patterns");
            Option dataSetFilePatternsOption = OptionBuilder.create(OPTION_DATA_SET_FILE_PATTERNS);
            options.addOption(dataSetFilePatternsOption);
            // rt
            OptionBuilder.withArgName("oldname newname");
            // Exactly two values follow -rt: the old table name and the new one.
            OptionBuilder.hasArgs(2);
            OptionBuilder.withDescription("rename table");
            Option renameTableOption = OptionBuilder.create(OPTION_RENAME_TABLE);
            options.addOption(renameTableOption);
            // dt
            OptionBuilder.withArgName("name");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("delete table");
            Option deleteTableOption = OptionBuilder.create(OPTION_DELETE_TABLE);
            options.addOption(deleteTableOption);
            // rc
            OptionBuilder.withArgName("tablename oldcolumnname newcolumnname");
            OptionBuilder.hasArgs(3);
            OptionBuilder.withDescription("rename column");
            Option renameColumnOption = OptionBuilder.create(OPTION_RENAME_COLUMN);
            options.addOption(renameColumnOption);
            // dc
            OptionBuilder.withArgName("tablename columnname1,columnname2,..");
            // The second value of -dc is a comma-separated list of columns, split in
            // getDataTableModifiers.
            OptionBuilder.hasArgs(2);
            OptionBuilder.withDescription("delete column");
            Option deleteColumnOption = OptionBuilder.create(OPTION_DELETE_COLUMN);
            options.addOption(deleteColumnOption);
            // cc
            OptionBuilder.withArgName("tablename columnname oldvalue newvalue");
            // The four values are the table (or ANY), the column, the value to look for and the
            // value to put in its place.
            OptionBuilder.hasArgs(4);
            OptionBuilder.withDescription("convert column");
            Option convertColumnOption = OptionBuilder.create(OPTION_CONVERT_COLUMN);
            options.addOption(convertColumnOption);
            // ac
            OptionBuilder.withArgName("tablename columnname defaultvalue");
            OptionBuilder.hasArgs(3);
            OptionBuilder.withDescription("add column");
            Option addColumnOption = OptionBuilder.create(OPTION_ADD_COLUMN);
            options.addOption(addColumnOption);
            // cv
            OptionBuilder.withArgName("tablename");
            OptionBuilder.hasArgs(3);
            OptionBuilder.withDescription("convert version column");
            Option convertVersionOption = OptionBuilder.create(OPTION_CONVERT_VERSION);
            options.addOption(convertVersionOption);

            // parse the command line arguments
            CommandLineParser parser = new GnuParser();
            try {
                // Missing required options or wrong value counts raise ParseException, which
                // prints usage and exits with status 1.
                commandLine = parser.parse(options, args);
            } catch (ParseException e) {
                System.out.println("Illegal arguments: " + e.getMessage());
                new HelpFormatter().printHelp("main [options]",
                                              "Options:",
                                              options,
                                              "");
                System.exit(1);
            }
        }

        public File getRootDirectory() {
            // Builds a new File from the -dir value on each call.
            return new File(commandLine.getOptionValue(OPTION_ROOT_DIRECTORY));
        }

        public String[] getDataSetFilePatterns() {
            // Returns the raw -p values, used as file-name regular expressions.
            return commandLine.getOptionValues(OPTION_DATA_SET_FILE_PATTERNS);
        }

        /**
         * Builds the modifier chain in the fixed order: rename table, delete table, delete
         * columns, rename column, convert column, add column, convert version. This order decides
         * which names later modifiers see. Options that are absent add nothing, so the array can
         * be empty.
         */
        public DataTableModifier[] getDataTableModifiers() {
            List<DataTableModifier> dataTableModifiers = new ArrayList<DataTableModifier>();
            if (commandLine.hasOption(OPTION_RENAME_TABLE)) {
                String[] params = commandLine.getOptionValues(OPTION_RENAME_TABLE);
                dataTableModifiers.add(new RenameTableModifier(params[0], params[1]));
            }
            if (commandLine.hasOption(OPTION_DELETE_TABLE)) {
                dataTableModifiers.add(new DeleteTableModifier(commandLine.getOptionValue(OPTION_DELETE_TABLE)));
            }
            if (commandLine.hasOption(OPTION_DELETE_COLUMN)) {
                String[] params = commandLine.getOptionValues(OPTION_DELETE_COLUMN);
                String columnsNamesStr = params[1];
                // splitPreserveAllTokens keeps empty entries: "A,,B " splits into "A", "" and "B
                // ". The blank check below drops the empty one and trim removes the spaces.
                String[] columnsNames = StringUtils.splitPreserveAllTokens(columnsNamesStr, ",");
                for (String columnName: columnsNames) {
                    // One DeleteColumnModifier is added per column. For "-dc T A,B" that gives two
                    // modifiers, both for table T, applied one after the other.
                    if (!StringUtils.isBlank(columnName))
                        dataTableModifiers.add(new DeleteColumnModifier(params[0], columnName.trim()));
                }
            }
            if (commandLine.hasOption(OPTION_RENAME_COLUMN)) {
                String[] params = commandLine.getOptionValues(OPTION_RENAME_COLUMN);
                dataTableModifiers.add(new RenameColumnModifier(params[0], params[1], params[2]));
            }
            if (commandLine.hasOption(OPTION_CONVERT_COLUMN)) {
                String[] params = commandLine.getOptionValues(OPTION_CONVERT_COLUMN);
                dataTableModifiers.add(new ConvertColumnModifier(params[0], params[1], params[2], params[3]));
            }
            if (commandLine.hasOption(OPTION_ADD_COLUMN)) {
                String[] params = commandLine.getOptionValues(OPTION_ADD_COLUMN);
                dataTableModifiers.add(new AddColumnModifier(params[0], params[1], params[2]));
            }
            if (commandLine.hasOption(OPTION_CONVERT_VERSION)) {
                String[] params = commandLine.getOptionValues(OPTION_CONVERT_VERSION);
                dataTableModifiers.add(new ConvertVersionModifier(params[0]));
            }
            // Returns a typed array sized to the list.
            return dataTableModifiers.toArray(new DataTableModifier[dataTableModifiers.size()]);
        }
    }

    /**
     * Модификатор таблиц в датасетах.
     */
    private static interface DataTableModifier {

        /**
         * Проверяет, может ли быть применен к заданной таблице датасета
         *
         * @param table таблица датасета
         * @return true если метод применим (и может быть выполен без ошибок)
         */
        boolean isApplied(ITable table) throws DataSetException;

        /**
         * Изменяет таблицу
         *
         * @param table таблица
         * @return результат - новая таблица или null в случае удаления исходной таблицы
         */
        ITable modifyTable(ITable table) throws DataSetException;
    }

    /**
     * Gives a table a new name and keeps its columns, primary keys and rows.
     */
    private static class RenameTableModifier implements DataTableModifier {

        private final String oldTableName;
        private final String newTableName;

        private RenameTableModifier(String oldTableName, String newTableName) {
            // Both names are upper-cased. For example, "-rt client customer" matches a table named
            // "Client" and produces one named "CUSTOMER".
            this.oldTableName = oldTableName.toUpperCase();
            this.newTableName = newTableName.toUpperCase();
        }

        public boolean isApplied(ITable table) {
            // Compares the upper-cased table name, so matching ignores case.
            return table.getTableMetaData().getTableName().toUpperCase().equals(oldTableName);
        }

        public ITable modifyTable(ITable table) throws DataSetException {
            // Only the name changes in the metadata. The column array and primary keys are passed
            // through from the source table.
            ITableMetaData newTableMetaData = new DefaultTableMetaData(newTableName,
                                                                       table.getTableMetaData().getColumns(),
                                                                       table.getTableMetaData().getPrimaryKeys());
            DefaultTable newTable = new DefaultTable(newTableMetaData);
            // The rows are copied from the source table into the new one.
            newTable.addTableRows(table);
            return newTable;
        }
    }

    /**
     * Marks a matching table for removal by returning null from modifyTable.
     */
    private static class DeleteTableModifier implements DataTableModifier {

        private final String tableName;

        private DeleteTableModifier(String tableName) {
            this.tableName = tableName.toUpperCase();
        }

        public boolean isApplied(ITable table) {
            return table.getTableMetaData().getTableName().toUpperCase().equals(tableName);
        }

        public ITable modifyTable(ITable table) throws DataSetException {
            // The null result tells modifyDataSet to leave this table out and skip any remaining
            // modifiers for it.
            return null;
        }
    }

    /**
     * Renames one column in one table and keeps the column's type, nullability, default, remarks
     * and auto-increment settings.
     */
    private static class RenameColumnModifier implements DataTableModifier {

        private final String tableName;
        private final String oldColumnName;
        private final String newColumnName;

        private RenameColumnModifier(String tableName, String oldColumnName, String newColumnName) {
            this.tableName = tableName.toUpperCase();
            this.oldColumnName = oldColumnName.toUpperCase();
            this.newColumnName = newColumnName.toUpperCase();
        }

        /**
         * Applies only when the table name matches, ignoring case, and the column exists.
         * getColumnIndex is used purely as an existence test: it throws NoSuchColumnException when
         * the column is absent.
         */
        public boolean isApplied(ITable table) throws DataSetException  {
            // если имя таблицы другое - сразу завершаем
            if (!table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
                return false;
            }

            // проверяем, что есть колонка с таким именем
            try {
                table.getTableMetaData().getColumnIndex(oldColumnName);
                return true;
            } catch (NoSuchColumnException e) {
                return false;
            }
        }

        public ITable modifyTable(ITable table) throws DataSetException {

            // The old column array is kept to read row values by old names. The clone receives the
            // new column, so the source metadata is not changed.
            Column[] oldColumns = table.getTableMetaData().getColumns();
            int oldColumnIndex = table.getTableMetaData().getColumnIndex(oldColumnName);
            Column[] newColumns = (Column[]) ArrayUtils.clone(oldColumns);
            // Only the column at the found index is replaced, so positions in newColumns line up
            // with positions in oldColumns.
            Column oc = oldColumns[oldColumnIndex];
            // заменяем старую колонку на новую
            newColumns[oldColumnIndex] = new Column(newColumnName, oc.getDataType(), oc.getSqlTypeName(), oc.getNullable(), oc.getDefaultValue(), oc.getRemarks(), oc.getAutoIncrement());

            // формируем новую таблицу
            ITableMetaData newTableMetaData = new DefaultTableMetaData(tableName,
                                                                       newColumns,
                                                                       table.getTableMetaData().getPrimaryKeys());
            // The output table carries the upper-cased table name given on the command line.
            DefaultTable newTable = new DefaultTable(newTableMetaData);
            // копируем строки
            for (int i = 0; i < table.getRowCount(); i++) {
                // Values are read by the old column names and stored by position. This works
                // because the renamed column keeps its index. For example, for columns ID, NAME
                // with NAME renamed to TITLE, row[1] is read from NAME and lands under TITLE.
                Object[] rowValues = new Object[oldColumns.length];
                for (int j = 0; j < oldColumns.length; j++) {
                    rowValues[j] = table.getValue(i, oldColumns[j].getColumnName());
                }
                newTable.addRow(rowValues);
            }
            return newTable;
        }
    }

    /**
     * Removes one column from one table. Rows are copied into metadata that no longer lists that
     * column.
     */
    private static class DeleteColumnModifier implements DataTableModifier {

        private final String tableName;
        private final String columnName;

        private DeleteColumnModifier(String tableName, String columnName) {
            this.tableName = tableName.toUpperCase();
            this.columnName = columnName.toUpperCase();
        }

        /**
         * Same test as for renaming: the table name matches, ignoring case, and the column is
         * present.
         */
        public boolean isApplied(ITable table) throws DataSetException {
            // если имя таблицы другое - сразу завершаем
            if (!table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
                return false;
            }

            // проверяем, что есть колонка с таким именем
            try {
                table.getTableMetaData().getColumnIndex(columnName);
                return true;
            } catch (NoSuchColumnException e) {
                return false;
            }
        }

        public ITable modifyTable(ITable table) throws DataSetException {
            // ArrayUtils.remove returns a new array without the element. For columns ID, NAME,
            // CODE, deleting NAME (index 1) leaves ID, CODE. The primary keys below are taken from
            // the source table unchanged.
            Column[] newColumns = (Column[]) ArrayUtils.remove(table.getTableMetaData().getColumns(),
                                                               table.getTableMetaData().getColumnIndex(columnName));
            ITableMetaData newTableMetaData = new DefaultTableMetaData(tableName,
                                                                       newColumns,
                                                                       table.getTableMetaData().getPrimaryKeys());
            DefaultTable newTable = new DefaultTable(newTableMetaData);
            // Rows are copied into the narrower table, and the output table carries the
            // upper-cased table name.
            newTable.addTableRows(table);

            return newTable;
        }
    }

    /**
     * Replaces one exact value of a column with another, in one named table or in every table via
     * ANY.
     */
    private static class ConvertColumnModifier implements DataTableModifier {

        private final String tableName;
        private final String columnName;
        private final String oldColumnValue;
        private final String newColumnValue;

        private ConvertColumnModifier(String tableName, String columnName, String oldColumnValue, String newColumnValue) {
            this.tableName = tableName.toUpperCase();
            this.columnName = columnName.toUpperCase();
            // Values are kept exactly as typed, so the comparison of values is case-sensitive
            // while table and column names are not.
            this.oldColumnValue = oldColumnValue;
            this.newColumnValue = newColumnValue;
        }

        /**
         * Applies only if the table matches (or the name is ANY), the column exists, and at least
         * one row holds the old value. The row scan stops at the first match.
         */
        public boolean isApplied(ITable table) throws DataSetException {
            // если имя таблицы другое - сразу завершаем
            if (!KEYWORD_ANY.equals(tableName) && !table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
                return false;
            }

            // проверяем, что есть колонка с таким именем
            try {
                table.getTableMetaData().getColumnIndex(columnName);
            } catch (NoSuchColumnException e) {
                return false;
            }

            // ищем строку со старым значением
            for (int i = 0; i < table.getRowCount(); i++) {
                Object value = table.getValue(i, columnName);
                // Values are compared in string form: a stored Integer 5 becomes "5" and matches
                // an old value of "5". A null cell matches only a null old value.
                String stringValue = value == null ? null : value instanceof String ? (String) value : value.toString();
                if (StringUtils.equals(stringValue, oldColumnValue)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Builds a copy with the same name, columns and primary keys, replacing the value in
         * matching cells of the chosen column.
         */
        public ITable modifyTable(ITable table) throws DataSetException {
            Column[] columns = table.getTableMetaData().getColumns();
            // проходим по строкам
            int convertedColumnIndex = table.getTableMetaData().getColumnIndex(columnName);
            ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(),
                                                                       columns,
                                                                       table.getTableMetaData().getPrimaryKeys());
            DefaultTable newTable = new DefaultTable(newTableMetaData);
            for (int i = 0; i < table.getRowCount(); i++) {
                // пересохраняем строКу
                Object[] rowValues = new Object[columns.length];
                for (int j = 0; j < columns.length; j++) {
                    // In the converted column every cell is written as a string: matching cells
                    // get the new value and others their own string form. Cells of all other
                    // columns are copied as the original objects.
                    if (j == convertedColumnIndex) {
                        Object value = table.getValue(i, columns[j].getColumnName());
                        String existedValue = value == null ? null : value instanceof String ? (String) value : value.toString();
                        rowValues[j] = StringUtils.equals(existedValue, oldColumnValue) ? newColumnValue : existedValue;
                    } else {
                        rowValues[j] = table.getValue(i, columns[j].getColumnName());
                    }
                }
                newTable.addRow(rowValues);
            }
            return newTable;
        }
    }

    /**
     * Recomputes the VERSION column from each row's ID and HID columns. A version of zero is left
     * alone; any other version should equal ID minus HID plus one.
     */
    private static class ConvertVersionModifier implements DataTableModifier {
        private static final String VERSION_COLUMN_NAME = "VERSION";
        private static final String PARTY_TABLE_NAME_POSTFIX = "PARTY";
        private static final String ID_COLUMN_NAME_POSTFIX = "ID_";
        private static final String HID_COLUMN_NAME_POSTFIX = "HID_";
        /**
         * Rows whose version equals this value are skipped by isApplied.
         */
        private static final long ZERO_VERSION = 0L;

        private final String tableName;

        private ConvertVersionModifier(String tableName) {
            this.tableName = tableName.toUpperCase();
        }

        /**
         * Applies when the table matches (or the name is ANY), has a VERSION column, and some
         * non-zero version differs from the expected value. For example, ID_ORDER 105, HID_ORDER
         * 100 and VERSION 3 gives 105 - 100 + 1 = 6, which differs from 3, so the modifier
         * applies.
         */
        public boolean isApplied(ITable table) throws DataSetException {
            // если имя таблицы другое - сразу завершаем
            if (!KEYWORD_ANY.equals(tableName) && !table.getTableMetaData().getTableName().toUpperCase().equals(tableName)) {
                return false;
            }

            // проверяем, что есть колонка с таким именем
            try {
                table.getTableMetaData().getColumnIndex(VERSION_COLUMN_NAME);
            } catch (NoSuchColumnException e) {
                return false;
            }

            // ищем версию не по правилу
            for (int i = 0; i < table.getRowCount(); i++) {
                // VERSION must be numeric in every row scanned. A null cell or non-numeric text
                // throws here; the exception reaches modifyAllDataSets, which prints it, and the
                // file is not rewritten.
                Long version = Long.parseLong(table.getValue(i, VERSION_COLUMN_NAME).toString());
                if (!version.equals(ZERO_VERSION)) {
                    String currentTableName = table.getTableMetaData().getTableName();
                    // The ID and HID columns are looked up only for rows with a non-zero version.
                    // Such rows must have both columns, holding numeric values.
                    String idColumnName = getIdColumnName(currentTableName);
                    String hidColumnName = getHidColumnName(currentTableName);

                    String idValue = table.getValue(i, idColumnName).toString();
                    String hidValue = table.getValue(i, hidColumnName).toString();

                    if (!version.equals(Long.parseLong(idValue) - Long.parseLong(hidValue) + 1L)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Builds a copy of the table in which every VERSION cell other than "0" is replaced by ID
         * - HID + 1 as a string. All other cells are copied as they are.
         */
        public ITable modifyTable(ITable table) throws DataSetException {
            Column[] columns = table.getTableMetaData().getColumns();
            // проходим по строкам
            int convertedColumnIndex = table.getTableMetaData().getColumnIndex(VERSION_COLUMN_NAME);

            String currentTableName = table.getTableMetaData().getTableName();
            String idColumnName = getIdColumnName(currentTableName);
            String hidColumnName = getHidColumnName(currentTableName);

            ITableMetaData newTableMetaData = new DefaultTableMetaData(table.getTableMetaData().getTableName(),
                                                                       columns,
                                                                       table.getTableMetaData().getPrimaryKeys());
            DefaultTable newTable = new DefaultTable(newTableMetaData);
            for (int i = 0; i < table.getRowCount(); i++) {
                // пересохраняем строКу
                Object[] rowValues = new Object[columns.length];
                for (int j = 0; j < columns.length; j++) {
                    if (j == convertedColumnIndex) {
                        String existedValue = table.getValue(i, columns[j].getColumnName()).toString();

                        // Here zero is tested against the string form "0", and zero cells are
                        // copied unchanged as the original object.
                        if (!"0".equals(existedValue)) {
                            String idValue = table.getValue(i, idColumnName).toString();
                            String hidValue = table.getValue(i, hidColumnName).toString();
                            // For example, ID 12 and HID 10 give the string "3", whatever the old
                            // version was.
                            rowValues[j] = String.valueOf(Long.parseLong(idValue) - Long.parseLong(hidValue) + 1L);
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

        private String getIdColumnName(String table) {
            return ID_COLUMN_NAME_POSTFIX + normalizeTableName(table);
        }

        private String getHidColumnName(String table) {
            return HID_COLUMN_NAME_POSTFIX + normalizeTableName(table);
        }

        /**
         * A table name ending in "PARTY" maps to the shared columns ID_PARTY and HID_PARTY; any
         * other name is used as it is, so table CLIENT gives ID_CLIENT. The endsWith test is
         * case-sensitive and uses the table name as stored in the dataset.
         */
        private String normalizeTableName(String table) {
            return table.endsWith(PARTY_TABLE_NAME_POSTFIX) ? PARTY_TABLE_NAME_POSTFIX : table;
        }
    }

    /**
     * Appends a VARCHAR column to a named table and fills it with the same value in every row.
     */
    private static class AddColumnModifier implements DataTableModifier {

        private final String tableName;
        private final String columnName;
        private final String defaultValue;

        private AddColumnModifier(String tableName, String columnName, String defaultValue) {
            this.tableName = tableName.toUpperCase();
            this.columnName = columnName.toUpperCase();
            this.defaultValue = defaultValue;
        }

        public boolean isApplied(ITable table) throws DataSetException {
            // Only the table name is checked, so the modifier applies even if a column with that
            // name already exists.
            return table.getTableMetaData().getTableName().toUpperCase().equals(tableName);
        }

        public ITable modifyTable(ITable table) throws DataSetException {
            // The new column gets only a name and the VARCHAR type. It is added last, after all
            // existing columns.
            Column newColumn = new Column(columnName, DataType.VARCHAR);
            Column[] newColumns = (Column[]) ArrayUtils.add(table.getTableMetaData().getColumns(), newColumn);
            ITableMetaData newTableMetaData = new DefaultTableMetaData(tableName,
                                                                       newColumns,
                                                                       table.getTableMetaData().getPrimaryKeys());
            DefaultTable newTable = new DefaultTable(newTableMetaData);

            for (int i = 0; i < table.getRowCount(); i++) {
                Object[] rowValues = new Object[newColumns.length];
                // Existing values are copied by name for every column except the last one, which
                // is the new column.
                for (int j = 0; j < newColumns.length - 1; j++) {
                    rowValues[j] = table.getValue(i, newColumns[j].getColumnName());
                }
                // Every row gets the same default string. The output table carries the upper-cased
                // table name.
                rowValues[newColumns.length - 1] = defaultValue;
                newTable.addRow(rowValues);
            }

            return newTable;
        }
    }
}
