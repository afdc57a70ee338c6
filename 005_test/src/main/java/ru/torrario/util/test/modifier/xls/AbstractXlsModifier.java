/*
 * Walks every file in a directory tree whose name matches a regex, loads each as an HSSF (.xls)
 * workbook, passes it to the subclass's modify hook, and overwrites the file only when the hook
 * returns true. Files are handled one at a time in iteration order. The first failure stops the
 * run, and files rewritten before it stay changed. getValue is the shared way subclasses read any
 * cell as text.
 */
package ru.torrario.util.test.modifier.xls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

import ru.torrario.util.io.IOUtils;

/**
 * Базовый класс утилит, изменяющих xls-файлы, имена которых соответствуют шаблону, в указанном каталоге и его подкаталогах.
 * Файл перезаписывается только если {@link #modify(HSSFWorkbook)} вернул <code>true</code>.
 */
abstract class AbstractXlsModifier {

    /**
     * Root of the search; subdirectories at every depth are included.
     */
    protected final String directory;

    /**
     * Regex tested against the bare file name, not the path.
     */
    protected final String filenamePattern;

    protected AbstractXlsModifier(String directory, String filenamePattern) {
        this.directory = directory;
        this.filenamePattern = filenamePattern;
    }

    public void execute() {
        Iterator<File> files = iterateFiles(directory, filenamePattern);
        while (files.hasNext()) {
            File file = files.next();
            // Reading happens outside the try, so a read failure surfaces as the
            // IllegalStateException from readBook, which already names the file.
            HSSFWorkbook book = readBook(file);
            try {
                boolean changed = modify(book);
                if (changed) {
                    System.out.println("Modifying file " + file.getAbsolutePath());
                    writeBook(book, file);
                }
            } catch (Throwable ex) {
                // Any error from modify or the write is rewrapped with the file path and ends the
                // whole run.
                throw new RuntimeException("Exception processing file '" + file.getAbsolutePath() + "': " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Mutates the workbook in place and returns true only if something changed; false leaves the
     * file on disk untouched.
     */
    protected abstract boolean modify(HSSFWorkbook book);


    protected static Iterator<File> iterateFiles(String directory, String filenamePattern) {
        File dir = new File(directory);
        if (dir.exists() && dir.isDirectory()) {
            // trueFileFilter as the directory filter makes the iteration descend into every
            // subdirectory.
            return FileUtils.iterateFiles(dir, new RegexFileFilter(filenamePattern), FileFilterUtils.trueFileFilter());
        } else {
            throw new IllegalArgumentException("No directory found on '" + directory + "'");
        }
    }

    /**
     * Numbers are cut to an int, so 3.7 gives "3" and 0.0 gives "0"; blank or null cells give
     * null; booleans give "true" or "false"; any other type, such as a formula, throws.
     */
    protected static String getValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
                return "" + (int) cell.getNumericCellValue();
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_BLANK:
                return null;
            case Cell.CELL_TYPE_BOOLEAN:
                return "" + cell.getBooleanCellValue();
            default:
                throw new IllegalArgumentException("" + cell.getCellType());
        }
    }

    private static HSSFWorkbook readBook(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return new HSSFWorkbook(fis);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read XLS file " + file.getAbsolutePath(), ex);
        } finally {
            // Closed in finally whether or not parsing succeeded.
            IOUtils.closeQuietly(fis);
        }
    }

    private static void writeBook(HSSFWorkbook book, File file) {
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the existing file before the workbook is written.
            fos = new FileOutputStream(file);
            book.write(fos);
            fos.flush();
        } catch (IOException ex) {
            throw new IllegalStateException("Could not write to file " + file.getAbsolutePath(), ex);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

}
