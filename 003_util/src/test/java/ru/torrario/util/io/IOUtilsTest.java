/*
 * Tests byte and file helpers through round trips. Gzip and LZF are compressed, detected and
 * decompressed, directories are zipped and unzipped, and a bean goes through Kryo, JSON and deep
 * cloning. Charsets are detected from file content with a fallback, line separators are detected
 * from a stream, and lines are iterated with a comment filter. Temporary files hold the data, and
 * each assertion compares the result with the input it came from.
 */
package ru.torrario.util.io;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

import ru.torrario.util.io.validator.CommentedLineValidator;

public class IOUtilsTest {

    /**
     * Fields are package-private with no accessors, so the serializers must work on the fields
     * directly.
     */
    public static class Bean {
        String name;
        List<Integer> values;
        Map<String, String> attributes;
    }

    private static Bean bean() {
        Bean bean = new Bean();
        // The Cyrillic name checks that non-ASCII text survives each round trip.
        bean.name = "имя";
        bean.values = new ArrayList<>(Arrays.asList(1, 2, 3));
        bean.attributes = new HashMap<>(Collections.singletonMap("k", "v"));
        return bean;
    }

    @Test
    public void compressionAndSerializationRoundTrips() throws Exception {
        byte[] data = "some text some text some text".getBytes(StandardCharsets.UTF_8);
        byte[] gzip = IOUtils.compressByteArray(data);
        assertTrue(IOUtils.isCompressedByteArray(gzip));
        // Plain bytes are not detected as gzip; decompressing them, or a single byte too short for
        // a header, returns the input unchanged.
        assertFalse(IOUtils.isCompressedByteArray(data));
        assertEquals(IOUtils.deCompressByteArray(gzip), data);
        assertEquals(IOUtils.deCompressByteArray(data), data);
        assertEquals(IOUtils.deCompressByteArray(new byte[]{7}), new byte[]{7});
        byte[] lzf = IOUtils.compressByteArrayLZF(data);
        assertTrue(IOUtils.isCompressedByteArrayLZF(lzf));
        assertEquals(IOUtils.deCompressByteArrayLZF(lzf), data);
        // The any-algorithm path unwraps gzip around LZF through both layers, and also handles
        // bare LZF.
        assertEquals(IOUtils.deCompressByteArrayAnyAlg(IOUtils.compressByteArray(lzf)), data);
        assertEquals(IOUtils.deCompressByteArrayAnyAlg(lzf), data);

        File directory = Files.createTempDirectory("zip").toFile();
        new File(directory, "sub").mkdir();
        Files.write(new File(directory, "a.txt").toPath(), data);
        Files.write(new File(directory, "sub/b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        // Two files and one subdirectory go into the archive, and the three reported entries cover
        // a.txt, sub and sub/b.txt.
        File zip = IOUtils.compressDirectory(directory, File.createTempFile("dir", ".zip"));
        // "out" does not exist yet, so extraction must create the target directory.
        File target = new File(Files.createTempDirectory("unzip").toFile(), "out");
        List<String> entries = IOUtils.deCompressFile(zip, target);
        assertEquals(entries.size(), 3);
        assertEquals(Files.readAllBytes(new File(target, "a.txt").toPath()), data);
        assertEquals(new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath()), StandardCharsets.UTF_8), "b");

        Bean kryo = SerializeUtils.deserializeKryo(Bean.class, SerializeUtils.serializeKryo(bean()));
        assertEquals(kryo.name, "имя");
        assertEquals(kryo.values, Arrays.asList(1, 2, 3));
        Bean json = SerializeUtils.deserializeJson(Bean.class, SerializeUtils.serializeJson(bean()));
        assertEquals(json.attributes, Collections.singletonMap("k", "v"));
        assertEquals(json.values, Arrays.asList(1, 2, 3));
        Bean original = bean();
        // The clone's list is equal to the original's but a distinct instance.
        Bean clone = SerializeUtils.deepClone(original);
        assertNotSame(clone.values, original.values);
        assertEquals(clone.values, original.values);
    }

    @Test
    public void encodingsAndLines() throws Exception {
        String russian = "Съешь же ещё этих мягких французских булок, да выпей чаю. В чащах юга жил бы цитрус? Да, но фальшивый экземпляр!\r\n";
        StringBuilder text = new StringBuilder();
        // The pangram is repeated ten times so that detection has plenty of non-ASCII bytes to
        // judge.
        for (int i = 0; i < 10; i++) text.append(russian);
        File utf8 = File.createTempFile("utf8", ".txt");
        Files.write(utf8.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        File cp1251 = File.createTempFile("cp1251", ".txt");
        Files.write(cp1251.toPath(), text.toString().getBytes(IOUtils.CP_1251));
        // With a null fallback, UTF-8 and CP1251 must each be recognised from the content alone.
        assertEquals(IOUtils.detectEncoding(utf8.getPath(), null), StandardCharsets.UTF_8);
        assertEquals(IOUtils.detectEncoding(cp1251.getPath(), null), IOUtils.CP_1251);
        File ascii = File.createTempFile("ascii", ".txt");
        Files.write(ascii.toPath(), "plain".getBytes(StandardCharsets.US_ASCII));
        // Pure ASCII does not settle the encoding, so the supplied fallback, KOI8-R, is returned.
        assertEquals(IOUtils.detectEncoding(ascii.getPath(), "KOI8-R"), Charset.forName("KOI8-R"));

        assertEquals(IOUtils.detectLineSeparator(new BufferedInputStream(new ByteArrayInputStream("a\r\nb".getBytes()))), "\r\n");
        assertEquals(IOUtils.detectLineSeparator(new BufferedInputStream(new ByteArrayInputStream("a\nb".getBytes()))), "\n");

        // Lines starting with "#" and empty lines are both dropped.
        List<String> lines = Lists.newArrayList((Iterable<String>) IOUtils.iterate(new StringReader("a\n#comment\n\nb\n"), new CommentedLineValidator("#")));
        assertEquals(lines, Arrays.asList("a", "b"));
    }
}
