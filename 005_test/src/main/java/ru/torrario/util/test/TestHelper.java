package ru.torrario.util.test;

import java.io.File;
import java.io.FileFilter;

/**
 * Finds shared test files placed in a directory at or above the test's own directory.
 */
public class TestHelper {

    private TestHelper() {}

    public static final int COMMON_FILES_HIERARCHY_LIMIT = 5;

    /**
     * Находит конфигурационный файл среди родительских узлов в файловой иерархии
     * начиная с переданной директории вверх до <code>{@value #COMMON_FILES_HIERARCHY_LIMIT}</code> уровня вложенности
     *
     * @param startDirectory начальная директория
     * @param fileName       файл
     * @return первый найденный файл или возвращает в случае отсутствия найденного файла файл в переданной директории
     */
    public static File findCommonTestFile(File startDirectory, String fileName) {
        File currentLevel = startDirectory;
        // Checks the start directory and at most four ancestors, stopping early at the filesystem
        // root. From /a/b/c/d/e/f it checks f, e, d, c and b.
        for (int level = 0; level < COMMON_FILES_HIERARCHY_LIMIT && currentLevel != null; level++, currentLevel = currentLevel.getParentFile()) {
            File file = new File(currentLevel, fileName);
            if (file.exists()) {
                return file;
            }
        }

        // The fallback points into the start directory even though no such file exists there.
        return new File(startDirectory, fileName);
    }

    /**
     * Находит конфигурационные файлы среди родительских узлов в файловой иерархии
     * начиная с переданной директории вверх до <code>{@value #COMMON_FILES_HIERARCHY_LIMIT}</code> уровня вложенности
     *
     * @param startDirectory начальная директория
     * @param fileFilter     фильтр файлов
     * @return список найденных файлов или возвращает в случае отсутствия файлов в переданной директории
     */
    public static File[] findCommonTestFiles(File startDirectory, FileFilter fileFilter) {
        File currentLevel = startDirectory;
        for (int level = 0; level < COMMON_FILES_HIERARCHY_LIMIT && currentLevel != null; level++, currentLevel = currentLevel.getParentFile()) {
            File[] files = currentLevel.listFiles(fileFilter);
            // The first level with at least one match wins, and matches at higher levels are
            // ignored.
            if (files != null && files.length != 0) {
                return files;
            }
        }

        // The result may be empty, or null if the start directory cannot be listed.
        return startDirectory.listFiles(fileFilter);
    }
}
