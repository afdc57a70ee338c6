/*
 * Resolves Spring resource locations, such as classpath: or file paths, to java.io.File objects
 * and canonical paths. getFile throws IOException when the resource is not a plain file, e.g.
 * inside a jar.
 */
package ru.torrario.util.test.support;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.DefaultResourceLoader;

/**
 * Утилитарный класс для получения {@link File} по расположению ресурса.
 */
public class FileResourceLoader extends DefaultResourceLoader {

    public File getFile(String filePath) throws IOException {
        return getResource(filePath).getFile();
    }

    public String getCanonicalPath(String filePath) throws IOException {
        return getFile(filePath).getCanonicalPath();
    }
}
