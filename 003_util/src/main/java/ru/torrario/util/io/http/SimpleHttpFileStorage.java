package ru.torrario.util.io.http;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import ru.torrario.util.io.IOUtils;

/**
 * The class {@code SimpleHttpFileStorage} provides access to the files of the web-server shared folder<br/> 
 * By default the {@code www} folder is used
 */
public class SimpleHttpFileStorage {

    private final String webRoot;
    private final String defaultFileName;

    /**
     * A null config or a missing key falls back to the www root and index.html.
     */
    public SimpleHttpFileStorage(Properties config) {
        if (config != null) {
            defaultFileName = config.getProperty(SimpleHttpServer.SERVER_DEFAULT_PAGE, SimpleHttpServer.DEFAULT_DEFAULT_FILE_NAME);
            webRoot = config.getProperty(SimpleHttpServer.SERVER_ROOT, SimpleHttpServer.DEFAULT_WEB_ROOT);
        } else {
            defaultFileName = SimpleHttpServer.DEFAULT_DEFAULT_FILE_NAME;
            webRoot = SimpleHttpServer.DEFAULT_WEB_ROOT;
        }
    }

    /**
     * Возвращает файл по имени из запроса
     */
    public File get(String fileName) throws IOException {
        return getFileByName(fileName);
    }

    /**
     * Преобразует имя файла из заголовков HTTP в полноценное имя
     */
    private File getFileByName(String name) {
        String fileName = name;
        // Пути с переходом в родительский каталог заменяются корнем
        if (fileName.contains("..")) {
            fileName = "/";
        }
        // The query is cut off before the leading slash is dropped, so "/docs/a.html?x=1" becomes
        // "docs/a.html".
        int qIndex;
        if ((qIndex = fileName.indexOf("?")) != -1) {
            fileName = fileName.substring(0, qIndex);
        }
        if (fileName.startsWith("/") || fileName.startsWith("\\")) {
            fileName = fileName.substring(1, fileName.length());
        }
        // Only one leading separator is removed. An empty result, as from "/" or from any path
        // containing "..", serves the default page.
        if (fileName.length() == 0) {
            fileName = defaultFileName;
        }
        return new File(webRoot + IOUtils.DIR_SEPARATOR + fileName);
    }
}
