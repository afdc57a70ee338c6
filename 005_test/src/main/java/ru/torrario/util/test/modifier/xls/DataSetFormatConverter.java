/*
 * Walks a fixed root directory breadth first and converts each file or folder named dbStart.* or
 * dbEnd.* into another DbUnit dataset format, XLS as called from main. Output is written beside
 * the source, and the source is then scheduled for deletion at JVM exit. Matched entries are not
 * scanned as directories; every other subdirectory is queued. A failure on one dataset is printed
 * and the walk goes on.
 */
package ru.torrario.util.test.modifier.xls;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.csv.CsvDataSetWriter;
import org.dbunit.dataset.excel.XlsDataSetTextFormatWriter;
import org.dbunit.dataset.xml.XmlDataSetClearWriter;

import ru.torrario.util.core.ExceptionUtil;
import ru.torrario.util.spring.Assert;
import ru.torrario.util.test.support.DataSetHelper;

public abstract class DataSetFormatConverter {

    public static void main(String[] args) {
        File rootDirectory = new File("C:\\Projects\\cdi-civ\\cdi-mats\\src\\test\\resources\\soap-partner");
        String[] dataSetFilePatterns = {"dbStart.*", "dbEnd.*"};

        OrFileFilter dataSetFilesFilter = new OrFileFilter();
        for (String filePattern : dataSetFilePatterns) {
            dataSetFilesFilter.addFileFilter(new RegexFileFilter(filePattern));
        }
        // Directories that match the dataset patterns are excluded here, so a dataset folder is
        // converted but never scanned.
        AndFileFilter nestedDirectoriesFilter = new AndFileFilter(DirectoryFileFilter.DIRECTORY, new NotFileFilter(dataSetFilesFilter));

        Queue<File> scanDirectories = new LinkedList<>();
        scanDirectories.add(rootDirectory);

        File currentDirectory;
        // Queue gives breadth-first order; the loop ends when poll returns null.
        while((currentDirectory = scanDirectories.poll()) != null) {
            File[] dataSetFiles = currentDirectory.listFiles((FileFilter) dataSetFilesFilter);
            for (File dataSetFile : dataSetFiles) {
                try {
                    convertDataSet(dataSetFile, DataSetHelper.DataSetType.XLS);
                } catch (Exception ex) {
                    // The error and stack trace are printed and the walk continues with the next
                    // dataset.
                    System.out.println(String.format("Exception modifying dataset %s: %s. StackTrace details: %s", dataSetFile, ex.getMessage(), ExceptionUtil.throwableToString(ex, true)));
                }
            }
            scanDirectories.addAll(Arrays.asList(currentDirectory.listFiles((FileFilter) nestedDirectoriesFilter)));
        }
    }

    private static void convertDataSet(File dataSetFile, DataSetHelper.DataSetType targetFormat) throws Exception {
        IDataSet dataSet = null;
        try {
            // An unreadable dataset is reported and skipped, and nothing is written or deleted for
            // it.
            dataSet = DataSetHelper.DataSetType.createDataSet(dataSetFile);
        } catch (DataSetException e) {
            System.out.println("Wrong dataset " + dataSetFile);
            return;
        }

        System.out.println("Convert " + dataSetFile);
        // The three-character extension is removed, e.g. "dbStart.xml" gives "dbStart".
        String dataSetName = dataSetFile.getName().replaceAll("\\.\\w{3}$", "");
        // The output lands beside the source.
        File target = new File(dataSetFile.getParentFile(), dataSetName + (targetFormat == DataSetHelper.DataSetType.CSV ? "" : "." + targetFormat.name().toLowerCase()));
        // XML output is UTF-8 and includes column comments.
        if (targetFormat == DataSetHelper.DataSetType.XML) {
            try (FileOutputStream out = new FileOutputStream(target)) {
                XmlDataSetClearWriter xmlDataSetWriter = new XmlDataSetClearWriter(out, "UTF-8");
                xmlDataSetWriter.setIncludeColumnComments(true);
                xmlDataSetWriter.write(dataSet);
            }
        } else if (targetFormat == DataSetHelper.DataSetType.XLS) {
            try (FileOutputStream out = new FileOutputStream(target)) {
                new XlsDataSetTextFormatWriter().write(dataSet, out);
            }
        } else if (targetFormat == DataSetHelper.DataSetType.CSV) {
            // CSV output takes the name without extension, so a CSV folder "dbStart" gives a
            // target equal to the source; the source is deleted first, and an assertion fails if
            // that deletion fails.
            Assert.isTrue(FileUtils.deleteQuietly(dataSetFile), "Failed to delete " + dataSetFile);
            CsvDataSetWriter.write(dataSet, target);
        } else {
            // Any other format ends the conversion of this dataset with an exception, which main
            // prints.
            throw new RuntimeException("Unknown target format " + targetFormat);
        }
        // Once the output is written, the source file, or CSV folder with its files, is scheduled
        // for deletion when the JVM exits, unless it is the output itself (dbStart.xls converted
        // to XLS).
        if (!target.equals(dataSetFile)) {
            FileUtils.forceDeleteOnExit(dataSetFile);
        }
    }

}
