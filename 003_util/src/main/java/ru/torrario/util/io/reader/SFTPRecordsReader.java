/*
 * Reads records from a remote file over SFTP by copying it whole into a local temporary file, then
 * reading that copy with the configured charset. The copy happens in createReader, which the base
 * class calls on the first hasNext, so the download starts only when iteration starts. close
 * releases the base iterator, drops the accessor and deletes the temporary file, which makes the
 * reader single-use.
 */
package ru.torrario.util.io.reader;

import com.google.common.base.Stopwatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import ru.torrario.util.core.ByteSizeUtil;
import ru.torrario.util.core.Cancellation;
import ru.torrario.util.core.Cancellations;
import ru.torrario.util.io.IOUtils;
import ru.torrario.util.io.RecordsCreator;
import ru.torrario.util.vfs.sftp.SFTPContentAccessor;

public class SFTPRecordsReader<E, RC extends RecordsCreator<E>> extends CancellableRecordsReaderTemplate<String, E, RC> {

    /**
     * These are octal Unix mode bits that combine by bitwise OR. For example, READ_BY_OWNER |
     * WRITE_BY_OWNER gives 0600.
     */
    public static final int READ_BY_OWNER   = 0400;
    public static final int WRITE_BY_OWNER  = 0200;
    public static final int EXEC_BY_OWNER   = 0100;
    public static final int READ_BY_GROUP   = 040;
    public static final int WRITE_BY_GROUP  = 020;
    public static final int EXEC_BY_GROUP   = 010;
    public static final int READ_BY_OTHER   = 04;
    public static final int WRITE_BY_OTHER  = 02;
    public static final int EXEC_BY_OTHER   = 01;

    private File temporaryFile;
    private SFTPContentAccessor contentAccessor;

    public SFTPRecordsReader(SFTPContentAccessor contentAccessor, String pathToFile, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator) throws IOException {
        this(contentAccessor, pathToFile, sourceDataEncoding, commentPrefix, essenceRecordsCreator, Cancellations.never());
    }

    public SFTPRecordsReader(SFTPContentAccessor contentAccessor, String pathToFile, Charset sourceDataEncoding, String commentPrefix, RC essenceRecordsCreator, Cancellation cancellation) throws IOException {
        super(pathToFile, sourceDataEncoding, commentPrefix, essenceRecordsCreator, cancellation);
        this.contentAccessor = contentAccessor;
    }

    @Override
    public String getSourceName() {
        return resource;
    }

    @Override
    protected Reader createReader() throws Exception {
        // The temporary file's prefix is the remote file's simple name, and passing null gives the
        // default .tmp suffix. File.createTempFile throws IllegalArgumentException if the prefix
        // is shorter than three characters.
        temporaryFile = File.createTempFile(IOUtils.getSimpleFileName(resource), null);

        Stopwatch watch = Stopwatch.createStarted();
        contentAccessor.readContent(resource, temporaryFile.getCanonicalPath());
        watch.stop();

        long fileSize = Files.size(temporaryFile.toPath());
        // An empty copy is only logged, not treated as an error, so iteration simply yields no
        // records.
        if (fileSize == 0)
            LOG.warn("Zero bytes copied. Either source file is empty or SFTP server is broken");

        LOG.info("-- Copy content of '{}' ({}) took '{}'", getSourceName(), ByteSizeUtil.format(fileSize), watch.toString());

        return new BufferedReader(new InputStreamReader(new FileInputStream(temporaryFile), sourceDataEncoding));
    }

    @Override
    public void close() {
        super.close();

        contentAccessor = null;

        if (temporaryFile != null) {
            FileUtils.deleteQuietly(temporaryFile);
            temporaryFile = null;
        }
    }
}
