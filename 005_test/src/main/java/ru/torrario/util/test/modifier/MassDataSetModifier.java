/*
 * Rewrites DBUnit dataset files in place by passing each table through a chain of table modifiers.
 * modifyAllDataSets walks a directory tree breadth first and hands every file whose name matches a
 * pattern to modifyDataSet. modifyDataSet loads the set, rebuilds it table by table and, only if
 * some modifier matched, saves it in the format it was read in. main takes the tree, patterns and
 * modifiers from the command line.
 */
package ru.torrario.util.test.modifier;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.csv.CsvDataSetWriter;
import org.dbunit.dataset.csv.CsvEmptyAsNullDataSet;
import org.dbunit.dataset.excel.TrimmedXlsDataSet;
import org.dbunit.dataset.excel.XlsDataSet;
import org.dbunit.dataset.excel.XlsDataSetTextFormatWriter;
import org.dbunit.dataset.xml.XmlDataSet;
import org.dbunit.dataset.xml.XmlDataSetClearWriter;

import ru.torrario.util.core.ExceptionUtil;
import ru.torrario.util.spring.Assert;
import ru.torrario.util.test.support.DataSetHelper;

/**
 * Пакетный модификатор DBUnit наборов (см. {@link XmlDataSet}).<br />
 * Программно: {@link MassDataSetModifier#modifyAllDataSets(File, String[], ITableModifier[])}.<br />
 * Через командную строку: см. {@link MassDataSetModifier#main(String[])}
 * @see ITableModifier
 */
@SuppressWarnings("unused")
public class MassDataSetModifier {

    /** DataSet модификатор */
    public void modifyDataSet(File dataSetFile, ITableModifier[] dataTableModifiers) throws Exception {
        // В случае некорректного набора, просто уведомляем об этом и выходим
        IDataSet originDataSet;
        // A matched file that does not load as a dataset is reported and skipped; only
        // DataSetException is caught here, and anything else reaches the caller.
        try {
            originDataSet = DataSetHelper.DataSetType.createDataSet(dataSetFile);
        } catch (DataSetException e) {
            System.out.println("Wrong dataset " + dataSetFile);
            return;
        }

        // Создаем предварительный результирующий набор
        DefaultDataSet modifiedDataSet = new DefaultDataSet();

        // Рассматриваем все таблицы набора
        boolean changed = false;
        for (String tableName : originDataSet.getTableNames()) {
            ITable table = originDataSet.getTable(tableName);
            // Применяем к ней цепочку модификаторов
            for (ITableModifier dataTableModifier : dataTableModifiers) {
                // The match test sees the table as loaded, while modifyTable gets the output of
                // earlier modifiers, so a table renamed by one modifier is still matched by later
                // ones under its old name.
                if (dataTableModifier.isApplied(originDataSet.getTable(tableName))) {
                    // Any match marks the file for rewriting, even if the modifier returns the
                    // table unchanged.
                    changed = true;
                    // A null result drops the table; the loop then stops so no later modifier
                    // receives null.
                    table = dataTableModifier.modifyTable(table);
                    // Интерпретируем результат с помощью получившейся таблицы
                    if (table == null) {
                        // Таблица удалена
                        break;
                    }
                }
            }

            // Включение в набор обработанной таблицы
            if (table != null) {
                modifiedDataSet.addTable(table);
            }
        }

        // Files that no modifier matched are not rewritten.
        if (!changed) {
            // Не требуется сохранение
            return;
        }

        // Производим сохранение на диск
        System.out.println("Modify " + dataSetFile);
        // The writer follows the class of the loaded set so the file keeps its format; XML is
        // written as UTF-8 with column comments.
        if (originDataSet instanceof XmlDataSet) {
            try (FileOutputStream out = new FileOutputStream(dataSetFile)) {
                XmlDataSetClearWriter xmlDataSetWriter = new XmlDataSetClearWriter(out, "UTF-8");
                xmlDataSetWriter.setIncludeColumnComments(true);
                xmlDataSetWriter.write(modifiedDataSet);
            }
        } else if (originDataSet instanceof XlsDataSet || originDataSet instanceof TrimmedXlsDataSet) {
            try (FileOutputStream out = new FileOutputStream(dataSetFile)) {
                new XlsDataSetTextFormatWriter().write(modifiedDataSet, out);
            }
        } else if (originDataSet instanceof CsvEmptyAsNullDataSet) {
            // The old file is removed first; if that fails, the assertion stops this file before
            // the CSV writer runs.
            Assert.isTrue(FileUtils.deleteQuietly(dataSetFile), "Failed to delete " + dataSetFile);
            CsvDataSetWriter.write(modifiedDataSet, dataSetFile);
        } else {
            // When called from modifyAllDataSets, this is caught and printed like any other
            // per-file error.
            throw new RuntimeException("Unknown class of dataSet " + originDataSet.getClass());
        }
    }

    /** DataSet модификатор */
    public void modifyAllDataSets(File rootDirectory, String[] dataSetFilePatterns, ITableModifier[] dataTableModifiers) throws Exception {
        // Arguments are checked before any file is touched. An empty modifier array, which
        // ModifierOptions returns when no modifier option is set, stops the run here.
        Assert.isTrue((rootDirectory != null) && (rootDirectory.exists()) && rootDirectory.isDirectory(), "Wrong rootDirectory " + rootDirectory + " provided");
        Assert.notEmpty(dataSetFilePatterns, "No dataSetFilePatterns provided");
        Assert.notEmpty(dataTableModifiers, "No dataTableModifiers provided");

        // Механизм поиска файлов целевых DataSet
        OrFileFilter dataSetFilesFilter = new OrFileFilter();
        // Patterns are OR-ed, each a regular expression matched against the bare file name; for
        // example .*\.xml takes a.xml.
        for (String filePattern : dataSetFilePatterns) {
            dataSetFilesFilter.addFileFilter(new RegexFileFilter(filePattern));
        }

        // Механизм навигации по директориям (исключая целевые файлы)
        AndFileFilter nestedDirectoriesFilter = new AndFileFilter(DirectoryFileFilter.DIRECTORY, new NotFileFilter(dataSetFilesFilter));

        // Рекурсивно рассматриваем все директории, начиная с корневой
        Queue<File> scanDirectories = new LinkedList<File>();
        // The FIFO queue gives a breadth-first walk: the root's files come first, then each
        // subdirectory's files in the order listed.
        scanDirectories.add(rootDirectory);

        // ... последовательно рассматривая все найденные жиректории
        File currentDirectory;
        // Directories whose names match a pattern are never queued, since the nested-directory
        // filter excludes them; such a directory is handed to modifyDataSet as one dataset instead
        // of being scanned.
        while ((currentDirectory = scanDirectories.poll()) != null) {
            // Модификация, всех найденных
            File[] dataSetFiles = currentDirectory.listFiles((FileFilter) dataSetFilesFilter);
            // с возможностью продолжить при исключении
            for (File dataSetFile : dataSetFiles) {
                // One failing file does not stop the walk: its message and stack trace are printed
                // and the next file follows.
                try {
                    modifyDataSet(dataSetFile, dataTableModifiers);
                } catch (Exception ex) {
                    System.out.println(String.format("Exception modifying dataset %s: %s. StackTrace details: %s", dataSetFile, ex.getMessage(), ExceptionUtil.throwableToString(ex, true)));
                }
            }

            // Найденные директории, включаем в очередь
            List<File> nestedDirectories = Arrays.asList(currentDirectory.listFiles((FileFilter) nestedDirectoriesFilter));
            scanDirectories.addAll(nestedDirectories);
        }
    }


    /** Run: {@link ModifierOptions} */
    public static void main(String[] args) throws Exception {
        // On bad arguments ModifierOptions exits the process itself, so the call below runs only
        // when the directory and patterns are present.
        ModifierOptions options = new ModifierOptions(args);
        new MassDataSetModifier().modifyAllDataSets(options.getRootDirectory(),
                                                    options.getDataSetFilePatterns(),
                                                    options.getDataTableModifiers());
    }
}
