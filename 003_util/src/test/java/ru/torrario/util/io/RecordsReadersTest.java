/*
 * Tests readers that turn text lines into records and hand them out in blocks: from a file, a
 * stream and an HTTP URL, and through a filtering wrapper. A file iterator is run through the
 * async pager, and cancellation is checked mid-read. CONTENT mixes a "#" comment, an empty line, a
 * "--" line and a record with an extra field, so the records each reader returns show which lines
 * it skipped and how it split the rest.
 */
package ru.torrario.util.io;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.testng.annotations.Test;

import ru.torrario.collections.CloseableIterator;
import ru.torrario.util.core.Cancellations;
import ru.torrario.util.core.collection.IteratorUtil;
import ru.torrario.util.io.reader.FileIterator;
import ru.torrario.util.io.reader.FileRecordsReader;
import ru.torrario.util.io.reader.FilteringRecordsReader;
import ru.torrario.util.io.reader.InputStreamRecordsReader;
import ru.torrario.util.io.reader.RecordsCreatorTemplate;
import ru.torrario.util.io.reader.StringArrayRecordsCreator;
import ru.torrario.util.io.reader.URLRecordsReader;

public class RecordsReadersTest {

    /**
     * Split with ";" and a limit of 2, the last line gives 3, Cid, "z;extra"; a limit of 0 splits
     * every separator.
     */
    static final String CONTENT = "# people\n1;Ann;x\n\n2;Bob;y\n-- skipped\n3;Cid;z;extra\n";

    static File file(String content) throws Exception {
        File file = File.createTempFile("records", ".txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Joins each record's fields with "|" so that whole reads can be compared as string lists.
     */
    private static List<String> names(RecordsReader<String[], ?> reader) {
        List<String> result = new ArrayList<>();
        reader.forEachRemaining(block -> block.forEach(record -> result.add(String.join("|", record))));
        return result;
    }

    @Test
    public void fileReaderReadsBlocksSkippingCommentsAndInvalidLines() throws Exception {
        // The extra validator drops the "--" line on top of the "#" comments.
        FileRecordsReader<String[], StringArrayRecordsCreator> reader = new FileRecordsReader<>(file(CONTENT).getPath(), StandardCharsets.UTF_8, "#",
                line -> !line.startsWith("--"), new StringArrayRecordsCreator(";", 2), Cancellations.never());
        // With a block size of 2, the first block holds records 1 and 2, and the second holds
        // record 3.
        reader.setBlockSize(2);
        assertEquals(reader.next().size(), 2);
        assertEquals(reader.next().get(0), new String[]{"3", "Cid", "z;extra"});
        assertFalse(reader.hasNext());
        // The count is 3, the records returned; skipped lines are not counted.
        assertEquals(reader.getReaded(), 3);
        reader.close();

        RecordsCreatorTemplate<Integer> ids = new RecordsCreatorTemplate<Integer>(";", 2) {
            @Override
            protected Integer processCreateEssenceRecord(String[] data) {
                return Integer.valueOf(data[0]);
            }
        };
        // The converter parses the first field as an integer, so "x" fails, and the cause's
        // message must contain the offending line "x;1".
        FileRecordsReader<Integer, RecordsCreatorTemplate<Integer>> bad = new FileRecordsReader<>(file("x;1\n").getPath(), StandardCharsets.UTF_8, "#", ids);
        RuntimeException error = org.testng.Assert.expectThrows(RuntimeException.class, bad::next);
        assertTrue(error.getCause().getMessage().contains("x;1"), error.getCause().getMessage());
    }

    @Test
    public void streamUrlAndFilteringReaders() throws Exception {
        // No validator is given, so only the "#" comment and the empty line are skipped; "--
        // skipped" becomes a one-field record.
        InputStreamRecordsReader<String[], StringArrayRecordsCreator> stream = new InputStreamRecordsReader<>(
                new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8, "#", new StringArrayRecordsCreator(";", 0));
        assertEquals(names(stream), Arrays.asList("1|Ann|x", "2|Bob|y", "-- skipped", "3|Cid|z|extra"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.txt", exchange -> {
            byte[] body = CONTENT.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/data.txt");
            // The comment prefix here is "--", so "# people" becomes a record and "-- skipped" is
            // dropped.
            URLRecordsReader<String[], StringArrayRecordsCreator> urlReader = new URLRecordsReader<>(url, StandardCharsets.UTF_8, "--", new StringArrayRecordsCreator(";", 0));
            assertEquals(names(urlReader), Arrays.asList("# people", "1|Ann|x", "2|Bob|y", "3|Cid|z|extra"));
            assertEquals(urlReader.getSourceName(), url.toString());
        } finally {
            server.stop(0);
        }

        // Keeps records with exactly three fields and maps each to its second field; the one-field
        // "--" record and the four-field Cid record are dropped.
        FilteringRecordsReader<String[], StringArrayRecordsCreator> filtering = new FilteringRecordsReader<>(
                new FileRecordsReader<>(file(CONTENT).getPath(), StandardCharsets.UTF_8, "#", new StringArrayRecordsCreator(";", 0)),
                record -> record.length == 3, record -> new String[]{record[1]});
        filtering.setBlockSize(1);
        assertEquals(names(filtering), Arrays.asList("Ann", "Bob"));
    }

    @Test
    public void fileIteratorAndCancellation() throws Exception {
        // The converter returns null for "x", and that line yields no element, so pages of 2 come
        // out as [1,2] and [3].
        try (CloseableIterator<List<Integer>> pages = IteratorUtil.toAsyncIterator(new FileIterator<>(file("1\n2\nx\n3\n"), "UTF-8",
                line -> line.matches("\\d+") ? Integer.valueOf(line) : null), 2, 1)) {
            assertEquals(Lists.newArrayList(pages), Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)));
        }

        AtomicBoolean cancelled = new AtomicBoolean();
        FileRecordsReader<String[], StringArrayRecordsCreator> reader = new FileRecordsReader<>(file(CONTENT).getPath(), StandardCharsets.UTF_8, "#",
                new StringArrayRecordsCreator(";", 0), cancelled::get);
        reader.setBlockSize(1);
        assertEquals(reader.next().size(), 1);
        cancelled.set(true);
        // Once the supplier reports cancellation, hasNext is false and next returns an empty block
        // instead of throwing.
        assertFalse(reader.hasNext());
        assertTrue(reader.next().isEmpty());
        reader.close();
    }
}
