/*
 * Static helpers for files and streams, built on commons-io IOUtils: GZIP and LZF compression of
 * byte arrays and files, ZIP packing and unpacking of directory trees, charset and line-separator
 * detection on markable streams, line iteration over readers and URLs, and small file-system
 * chores such as folder creation, properties files and free-space queries. The detection helpers
 * mark the stream, read ahead and reset it, so the caller can still read it from the start. The
 * decompression helpers recognize packed data by its signature bytes and return other data
 * unchanged, so callers can unpack data without knowing how it was stored.
 */
package ru.torrario.util.io;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ning.compress.lzf.LZFChunk;
import com.ning.compress.lzf.LZFDecoder;
import com.ning.compress.lzf.LZFEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.mozilla.universalchardet.UniversalDetector;

import ru.torrario.util.io.reader.Reader2Iterable;

/**
 * Extending commons-io IOUtils makes inherited helpers such as copy and copyLarge callable here
 * without qualification.
 */
public abstract class IOUtils extends org.apache.commons.io.IOUtils {

    /**
     * Pseudo encoding name that availableEncodingNames(true) puts first to stand for automatic
     * detection; it is not a real charset name.
     */
    public static final String DEFAULT_ENCODING = "AUTO";

    /**
     * Charsets that detectEncoding remaps to WINDOWS-1251 when the detector reports them.
     */
    public static final Charset MAC_CYRILLIC = Charset.forName("MACCYRILLIC");
    public static final Charset CP_1251 = Charset.forName("WINDOWS-1251");
    public static final Charset KOI8_R = Charset.forName("KOI8-R");

    /**
     * Lazily skips any prefix, then captures the last run of characters with neither slash nor
     * backslash up to the end; e.g. "C:\docs\a.txt" and "/tmp/a.txt" both give "a.txt".
     */
    public static final Pattern SIMPLE_FILE_NAME_PATTERN = Pattern.compile(".*?([^\\\\/]+)$");

    private IOUtils() {
    }

    /**
     * Reads the first two bytes as a little-endian 16-bit value and compares it with the GZIP
     * magic number; e.g. bytes 0x1f, 0x8b give 0x1f | 0x8b00 = 0x8b1f, which matches. Arrays
     * shorter than two bytes never count as compressed.
     */
    public static boolean isCompressedByteArray(byte[] content) {
        if (content.length < 2) {
            return false;
        }
        // The masks strip Java's sign extension of signed bytes, so 0x8b (-117) contributes 0x8b00
        // instead of a negative value.
        int header = (content[0] & 0xff) | ((content[1] << 8) & 0xff00); // little-endian
        //noinspection magicnumber
        return GZIPInputStream.GZIP_MAGIC == header;
    }

    /**
     * Null gives null; otherwise the whole array is written through GZIP into memory.
     */
    public static byte[] compressByteArray(byte[] content) throws IOException {
        if (content == null) {
            return null;
        }

        ByteArrayOutputStream os = null;
        GZIPOutputStream gzip = null;
        try {
            os = new ByteArrayOutputStream(32768); // 32K
            gzip = new GZIPOutputStream(os);
            gzip.write(content);
            // finish writes the remaining deflated data and the GZIP trailer into os; reading os
            // before this would give an incomplete stream.
            gzip.finish();

            return os.toByteArray();
        } finally {
            closeQuietly(gzip);
            closeQuietly(os);
        }
    }

    /**
     * Streams srcFile through GZIP into destFile; an unreadable source, or an existing destination
     * when canOverwrite is false, fails with IllegalArgumentException before anything is opened.
     */
    public static void gzipFile(File srcFile, File destFile, boolean canOverwrite) throws IOException {
        if (!srcFile.canRead()) {
            throw new IllegalArgumentException("Can not read file: " + srcFile.getAbsolutePath());
        }

        if (destFile.exists() && !canOverwrite) {
            if (!canOverwrite) {
                throw new IllegalArgumentException("Target file " + destFile.getAbsolutePath() + " already exists");
            } else if (!destFile.canWrite()) {
                throw new IllegalArgumentException("Can not write file: " + destFile.getAbsolutePath() + ". Check permissions");
            }
        }

        // With CREATE_NEW present, Files.newOutputStream ignores CREATE and fails if the file
        // appeared meanwhile; when overwriting, TRUNCATE_EXISTING drops old content so no stale
        // bytes remain past the new end.
        List<OpenOption> options = new ArrayList<>();
        options.add(StandardOpenOption.CREATE);
        if (canOverwrite) {
            options.add(StandardOpenOption.WRITE);
            options.add(StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            options.add(StandardOpenOption.CREATE_NEW);
        }

        OpenOption[] archiveFileOptions = options.toArray(new OpenOption[options.size()]);

        InputStream is = null;
        OutputStream os = null;
        GZIPOutputStream gzip = null;
        try {
            is = Files.newInputStream(srcFile.toPath(), StandardOpenOption.READ);
            is = new BufferedInputStream(is);

            os = Files.newOutputStream(destFile.toPath(), archiveFileOptions);
            os = new BufferedOutputStream(os);

            gzip = new GZIPOutputStream(os);

            copy(is, gzip);
            // Flushes the deflater output and trailer before the streams are closed.
            gzip.finish();
        } finally {
            // gzip wraps os, so closing gzip already closes the buffered and file streams;
            // closeQuietly swallows any error from closing os again.
            closeQuietly(is);
            closeQuietly(gzip);
            closeQuietly(os);
        }
    }

    /**
     * Null stays null, and data without the GZIP signature comes back as the same array, so
     * callers may pass packed or plain bytes.
     */
    public static byte[] deCompressByteArray(byte[] content) throws IOException {
        if (content == null) {
            return null;
        }

        if (!isCompressedByteArray(content)) {
            return content;
        }

        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        GZIPInputStream gzip = null;
        try {
            is = new ByteArrayInputStream(content);
            os = new ByteArrayOutputStream(32768); // 32K

            gzip = new GZIPInputStream(is);
            copy(gzip, os);

            return os.toByteArray();
        } finally {
            closeQuietly(gzip);
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * LZF-encodes the array into chunks whose signature deCompressByteArrayLZF later detects.
     */
    public static byte[] compressByteArrayLZF(byte[] src) {
        return LZFEncoder.encode(src);
    }

    /**
     * Null or data without the LZF signature is returned unchanged; decoder exceptions are
     * rethrown through SneakyThrows without a throws clause.
     */
    @SneakyThrows
    public static byte[] deCompressByteArrayLZF(byte[] src) {
        if (src == null || !isCompressedByteArrayLZF(src)) {
            return src;
        }

        return LZFDecoder.decode(src);
    }

    /**
     * Проверяет наличие сигнатуры LZF-блока ("ZV") в начале данных
     */
    public static boolean isCompressedByteArrayLZF(byte[] content) {
        return content.length > 1 && content[0] == LZFChunk.BYTE_Z && content[1] == LZFChunk.BYTE_V;
    }

    /**
     * Распаковывает данные, сжатые GZIP и/или LZF; несжатые данные возвращаются как есть
     */
    public static byte[] deCompressByteArrayAnyAlg(byte[] src) throws IOException {
        // GZIP is undone first, then LZF, so LZF data wrapped in GZIP is fully unpacked; each step
        // passes through data that lacks its own signature.
        return deCompressByteArrayLZF(deCompressByteArray(src));
    }

    /**
     * Uses the strongest deflate level.
     */
    public static File compressDirectory(File directory, File zip) throws IOException {
        return compressDirectory(directory, zip, Deflater.BEST_COMPRESSION);
    }

    /**
     * Writes every file and subdirectory under directory into zip, with entry names relative to
     * directory, and returns zip; a non-directory argument fails with IllegalArgumentException.
     */
    public static File compressDirectory(File directory, File zip, int deflateLevel) throws IOException {
        Preconditions.checkArgument(
                directory.isDirectory(),
                "File [" + directory.getAbsolutePath() + "] is not directory"
        );

        ZipOutputStream zipOutputStream = null;
        try {
            // The anonymous subclass sets the level on the protected deflater field def before any
            // entry is written.
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip))) {{
                this.def.setLevel(deflateLevel);
            }};

            // Used as a stack through push and pop, so the tree is walked depth-first; a
            // directory's entry is written when it is found, before its contents, which also keeps
            // empty directories in the archive.
            Deque<File> queue = new LinkedList<>();
            File currentDirectory;

            queue.push(directory);
            URI base = directory.toURI();

            while (!queue.isEmpty()) {
                currentDirectory = queue.pop();
                for (File subfile : currentDirectory.listFiles()) {
                    // File.toURI ends the URI of an existing directory with a slash, so
                    // relativizing against base gives e.g. "a/b.txt" for root/a/b.txt and "a/" for
                    // subdirectory a.
                    String name = base.relativize(subfile.toURI()).getPath();
                    if (subfile.isDirectory()) {
                        if (!".".equals(name) && !"..".equals(name)) {
                            queue.push(subfile);
                            // ZIP marks directory entries by a trailing slash, which is appended
                            // if missing.
                            zipOutputStream.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
                        }
                    } else {
                        zipOutputStream.putNextEntry(new ZipEntry(name));
                        try (InputStream is = new FileInputStream(subfile)) {
                            // copyLarge streams the file without loading it whole; closeEntry then
                            // ends this entry before the next putNextEntry.
                            copyLarge(is, zipOutputStream);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
        } finally {
            closeQuietly(zipOutputStream);
        }

        return zip;
    }

    /**
     * Extracts each entry of zip under destinationDirectory and returns every entry name in
     * archive order, directory entries included.
     */
    public static List<String> deCompressFile(File zip, File destinationDirectory) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            // Only the last path level is created here; parents of each entry are created per
            // entry below.
            destinationDirectory.mkdir();

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<String> entryNames = new ArrayList<>();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                entryNames.add(entry.getName());

                File file = new File(destinationDirectory, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" resolves outside the
                // destination and stops extraction with IOException; entries written before it
                // stay on disk.
                if (!isInsideDirectory(destinationDirectory, file)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();

                if (entry.isDirectory()) {
                    file.mkdir();
                } else {
                    // An existing file of the same name is truncated and overwritten.
                    try (OutputStream os = new FileOutputStream(file)) {
                        copyLarge(zipFile.getInputStream(entry), os);
                    }
                }
            }

            return entryNames;
        } finally {
            closeQuietly(zipFile);
        }
    }

    /**
     * Compares canonical paths; the equality test accepts the directory itself, and adding the
     * separator before the prefix test keeps a sibling such as /tmp/out2 from matching base
     * /tmp/out.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Scans the currently available bytes for the first line break and returns "\n", "\r" or
     * "\r\n", or null if none is seen; the stream is reset to its mark in every case, so its
     * position is unchanged. A stream without mark support fails with IllegalArgumentException.
     */
    public static String detectLineSeparator(InputStream inputStream) throws IOException {
        if (inputStream.markSupported()) {
            inputStream.mark(Integer.MAX_VALUE);
            try {
                String lineSeparator = "";
                char current;
                char next;

                while (inputStream.available() > 0) {
                    current = (char) inputStream.read();
                    // A "\r" followed by "\n" gives "\r\n"; a "\r" followed by anything else, or
                    // by no available byte, gives "\r" alone, and a byte read after "\n" is
                    // discarded.
                    if (current == '\n' || current == '\r') {
                        lineSeparator += current;
                        if (inputStream.available() > 0) {
                            next = (char) inputStream.read();
                            if (current == '\r' && next == '\n') {
                                lineSeparator += next;
                            }
                        }
                        return lineSeparator;
                    }
                }
                return null;
            } finally {
                inputStream.reset();
            }
        } else {
            throw new IllegalArgumentException(String.format("The given input stream ( %s ) has to support for marking.", inputStream.getClass().getName()));
        }
    }

    /**
     * availableCharsets is sorted by canonical name; only charsets that can encode are kept, and
     * the filtered live view is copied into an immutable list.
     */
    public static Collection<Charset> availableEncodings() {
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        return ImmutableList.copyOf(Collections2.filter(charsets.values(), Charset::canEncode));
    }

    /**
     * ImmutableSet keeps insertion order and drops duplicates, so "AUTO" comes first when
     * requested, followed by display names in charset order.
     */
    public static Collection<String> availableEncodingNames(boolean withAutodetect) {
        ImmutableSet.Builder<String> result = ImmutableSet.builder();
        if (withAutodetect) {
            result.add(DEFAULT_ENCODING);
        }
        result.addAll(Collections2.transform(availableEncodings(), Charset::displayName));
        return result.build();
    }

    /**
     * The stream is buffered so mark and reset work during detection; when nothing is detected,
     * defaultEncoding goes through Charset.forName, which throws for unknown names, and a null
     * default gives null.
     */
    public static Charset detectEncoding(String pathToFile, String defaultEncoding) throws IOException {
        InputStream stream = new BufferedInputStream(new FileInputStream(pathToFile));
        try {
            Charset encoding = detectEncoding(stream);

            if (encoding != null) {
                return encoding;
            } else if (defaultEncoding == null) {
                return null;
            } else {
                return Charset.forName(defaultEncoding);
            }
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Feeds the stream to UniversalDetector in 4096-byte chunks until end of stream or until the
     * detector is sure, then returns its charset name or null. The Integer.MAX_VALUE mark limit
     * lets a buffered stream keep everything it read, so reset can rewind fully.
     */
    private static String doDetectEncoding(InputStream inputStream) throws IOException {
        if (inputStream.markSupported()) {
            inputStream.mark(Integer.MAX_VALUE);

            byte[] buffer = new byte[4096];
            UniversalDetector detector = new UniversalDetector(null);

            try {
                int nread;
                while ((nread = inputStream.read(buffer)) > 0 && !detector.isDone()) {
                    detector.handleData(buffer, 0, nread);
                }
                detector.dataEnd();

                return detector.getDetectedCharset();
            } finally {
                // Resetting here lets detectEncoding scan the same bytes again for line breaks and
                // lets the caller read from the start.
                detector.reset();
                inputStream.reset();
            }
        } else {
            throw new IllegalArgumentException(String.format("The given input stream ( %s ) has to support for marking.", inputStream.getClass().getName()));
        }
    }

    /**
     * Maps the detector's name to a Charset and adjusts Cyrillic guesses: MacCyrillic with "\r\n"
     * line breaks becomes WINDOWS-1251, and KOI8-R always does. E.g. a file detected as
     * MACCYRILLIC gives WINDOWS-1251 when its first break is CRLF, but stays MACCYRILLIC when it
     * is "\n".
     */
    public static Charset detectEncoding(InputStream inputStream) throws IOException {
        String encodingName = doDetectEncoding(inputStream);

        if (encodingName != null) {
            Charset encoding = Charset.forName(encodingName);
            if (MAC_CYRILLIC.equals(encoding) && "\r\n".equals(detectLineSeparator(inputStream))) {
                encoding = CP_1251;
            } else if (KOI8_R.equals(encoding)) {
                encoding = CP_1251;
            }
            return encoding;
        }
        return null;
    }

    public static Reader2Iterable iterate(@NonNull Reader reader, LineValidator delimiter) {
        return new Reader2Iterable(reader, delimiter);
    }

    /**
     * Reads the URL in the given encoding, or in the platform default when encoding is null; any
     * IOException, including an unsupported encoding name, is rethrown wrapped in
     * RuntimeException.
     */
    public static Reader2Iterable iterate(@NonNull URL url, String encoding, LineValidator delimiter) {
        try {
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            InputStreamReader reader = encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
            return new Reader2Iterable(reader, delimiter);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only iterators that also implement Closeable are closed; others are left alone.
     */
    public static void closeQuietly(Iterator<?> iterator) {
        if (iterator instanceof Closeable) {
            closeQuietly((Closeable) iterator);
        }
    }

    /**
     * Null is ignored, and any Exception thrown by close is swallowed.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the whole of sourceFile into destFile by channel transfer from position 0; opening
     * destFile for output truncates its old content first.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            closeQuietly(source);
            closeQuietly(destination);
        }
    }

    /**
     * Получение папки по переданному имени / пути
     *
     * @param path                 путь к каталогу
     * @param needWritePermission  true/false - требуется ли право на запись в каталог
     * @return каталог, если всё в порядке, иначе null
     */
    public static File getFolder(String path, boolean needWritePermission) {
        File folder = null;

        if (path != null && !path.isEmpty()) {
            folder = new File(path);
            try {
                // isDirectory short-circuits for an existing folder; otherwise mkdirs tries to
                // create the whole path, and a false result (e.g. the path is a regular file)
                // gives null, as does any exception such as SecurityException.
                if (folder.isDirectory() || folder.mkdirs()) {
                    if (needWritePermission && !folder.canWrite()) {
                        folder = null;
                    }
                } else {
                    folder = null;
                }
            } catch (Exception e) {
                folder = null;
            }
        }
        return folder;
    }

    /**
     * Null gives null; an empty path, or one ending in a slash or backslash, gives "" because the
     * pattern needs a non-separator character at the end.
     */
    public static String getSimpleFileName(String path) {
        if (path == null) {
            return null;
        }
        Matcher m = SIMPLE_FILE_NAME_PATTERN.matcher(path);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Creates an empty file when it is missing, so the first load gives empty Properties instead
     * of FileNotFoundException.
     */
    private static File retrieveParametersFile(String parametersFileName) throws IOException {
        File file = new File(parametersFileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static Properties loadParameters(String parametersFileName) throws IOException {
        InputStream stream = null;
        try {
            stream = new FileInputStream(retrieveParametersFile(parametersFileName));
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Replaces the whole file; Properties.store writes the comment line and a timestamp line
     * before the entries.
     */
    public static void storeParametersToFile(String parametersFileName, Properties properties) throws IOException {
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(parametersFileName);
            properties.store(stream, "This file autogenerated.");
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Walks up to the nearest existing ancestor, so a path not yet created reports the usable
     * space of the store it would land on; e.g. a missing /data/new/out.bin under an existing
     * /data reports the space of /data. Returns -1 when no ancestor exists, as with a relative
     * path whose first part is missing.
     */
    public static long getFreeSpace(File file) throws IOException {
        File fileToUse = file;
        while (fileToUse != null && !fileToUse.exists()) {
            fileToUse = fileToUse.getParentFile();
        }

        return ((fileToUse != null) && fileToUse.exists()) ? Files.getFileStore(fileToUse.toPath()).getUsableSpace() : -1;
    }
}
