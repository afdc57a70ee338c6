/*
 * Locates and configures test cases on disk and in the Spring context. Case directories are chosen
 * by name prefix, and data set files by dbStart/dbEnd regexes. Shared files are found by walking
 * up from a case directory through a limited number of ancestors, so a file in a parent folder
 * applies to every case below it. Property files from several places are merged in reverse
 * path-name order, later values overriding earlier ones, and beans are looked up by a name built
 * from a prefix and ordered suffixes.
 */
package ru.torrario.util.test.support;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.PathFileComparator;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.util.StringUtils;
import org.testng.ITestResult;

import ru.torrario.util.test.ITestDescriptor;

public abstract class TestHelper {

    /**
     * Default depth for findCommonTestFile: the start directory plus four ancestors.
     */
    public static final int COMMON_FILES_HIERARCHY_LIMIT = 5;

    public static final String PATH_SEPARATOR = "/";
    public static final String TEST_PREFIX = "test";
    public static final String FORCE_CASES = "test.case";
    public static final String SKIP_CASES = "skipTests.properties";
    public static final String VALIDATE_QUERY = "validateQuery.properties";

    protected TestHelper() {
    }

    public static IOFileFilter buildTestCasesFilter() {
        // Running with -Dtest.case=testLogin,testOrder keeps only directories whose names start
        // with either prefix, ignoring case. Without the property, every directory starting with
        // "test" is kept; tokens are trimmed and empty ones dropped.
        String[] forcedCases = StringUtils.tokenizeToStringArray(System.getProperty(FORCE_CASES, TEST_PREFIX), ",");
        return new AndFileFilter(DirectoryFileFilter.DIRECTORY, new PrefixFileFilter(forcedCases, IOCase.INSENSITIVE));
    }

    public static IOFileFilter buildDataSetStartFilter(String pattern) {
        // The regex must match the whole file name, ignoring case.
        return new RegexFileFilter(pattern, IOCase.INSENSITIVE);
    }

    public static IOFileFilter buildDataSetStartFilter() {
        // The trailing "\\.*" allows zero dots, so this accepts any name starting with dbStart,
        // e.g. "dbStart.xml" or a CSV directory "dbStart".
        return buildDataSetStartFilter("dbStart.*\\.*");
    }

    public static IOFileFilter buildDataSetEndFilter() {
        return buildDataSetStartFilter("dbEnd.*\\.*");
    }

    /**
     * Returns the first test parameter that is an ITestDescriptor, or null when there are no
     * parameters or none qualifies.
     */
    public static ITestDescriptor extractTestDescriptor(ITestResult testResult) {
        Object[] parameters = testResult.getParameters();
        if (parameters != null) for (Object parameter : parameters)
            if (parameter instanceof ITestDescriptor) return (ITestDescriptor) parameter;
        return null;
    }

    public static <T> T loadBean(BeanFactory factory, Class<T> expectedClass, String name) {
        // Null when no bean has that name; getBean still throws if the bean exists with an
        // incompatible type.
        return factory.containsBean(name) ? factory.getBean(name, expectedClass) : null;
    }

    /**
     * Tries suffixes from last to first and returns the first bean found. With prefix "ds" and
     * suffixes {"default", "mysql"}, it tries "ds.mysql", then "ds.default", and otherwise returns
     * null.
     */
    public static <T> T loadBean(BeanFactory factory, Class<T> expectedClass, String prefix, String[] suffixes) {
        T result = null;
        for (int i = suffixes.length - 1; result == null && i >= 0; i--)
            result = loadBean(factory, expectedClass, prefix + "." + suffixes[i]);
        return result;
    }

    public static Properties loadProperties(File file) throws IOException {
        return loadProperties(new Properties(), file);
    }

    public static Properties loadProperties(Collection<File> originalFiles) throws IOException {
        // Files are loaded in descending path-string order into one Properties object, so a key in
        // a later file overrides the same key from an earlier one.
        Collection<File> sortedFiles = originalFiles.stream().sorted(PathFileComparator.PATH_REVERSE).collect(Collectors.toList());
        Properties result = new Properties();
        for (File file : sortedFiles) result = loadProperties(result, file);
        return result;
    }

    public static Properties loadProperties(Properties properties, File path) throws IOException {
        // A missing, unreadable or non-regular path leaves the properties unchanged. Loaded keys
        // overwrite existing ones, and the same object is returned.
        if (path.exists() && path.canRead() && path.isFile()) try (InputStream stream = Files.newInputStream(path.toPath())) {
            properties.load(stream);
        }
        return properties;
    }

    public static File findCommonTestFile(File startDirectory, String fileName) {
        List<File> commonFiles = findAllCommonTestFiles(startDirectory, fileName, COMMON_FILES_HIERARCHY_LIMIT);
        // The list runs from the farthest ancestor to the start directory, so the last element is
        // the match nearest the case. Without a match the result is a File in the start directory
        // that does not exist.
        if (!commonFiles.isEmpty()) return commonFiles.get(commonFiles.size() - 1);
        else return new File(startDirectory, fileName);
    }

    public static List<File> findAllCommonTestFiles(File startDirectory, String fileName, int maxLevel) {
        LinkedList<File> result = new LinkedList<File>();
        File currentLevel = startDirectory;
        // Walks from the start directory upward; addFirst puts each higher match in front, e.g.
        // matches at levels 0 and 2 give [level 2, level 0].
        for (int level = 0; level < maxLevel && currentLevel != null; level++, currentLevel = currentLevel.getParentFile()) {
            File file = new File(currentLevel, fileName);
            if (file.exists()) result.addFirst(file);
        }
        return result;
    }

    /**
     * Returns the matches of the nearest level that has any. If no level within maxLevel matches,
     * it falls back to listing the start directory again.
     */
    public static File[] findCommonTestFiles(File startDirectory, FileFilter fileFilter, int maxLevel) {
        File currentLevel = startDirectory;
        for (int level = 0; level < maxLevel && currentLevel != null; level++, currentLevel = currentLevel.getParentFile()) {
            File[] files = currentLevel.listFiles(fileFilter);
            if (files.length != 0) return files;
        }
        return startDirectory.listFiles(fileFilter);
    }
}
