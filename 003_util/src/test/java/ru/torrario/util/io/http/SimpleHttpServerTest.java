/*
 * Starts the server on a free port, serving a temporary folder that holds three files. It then
 * checks status, content type and body over plain HTTP. The cases are a named file, the root path,
 * a file type with no specific mapping, a missing file and a POST request.
 */
package ru.torrario.util.io.http;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.testng.annotations.Test;

public class SimpleHttpServerTest {

    @Test
    public void servesFilesOfTheSharedFolder() throws Exception {
        // The three files cover three expected content types: text/html, text/css and the
        // application/octet-stream fallback for .csv.
        File root = Files.createTempDirectory("www").toFile();
        Files.write(new File(root, "index.html").toPath(), "<html>home</html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "style.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "report.csv").toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
        int port;
        // Binding port 0 makes the OS pick a free port, and closing the socket at once frees that
        // port for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty(SimpleHttpServer.SERVER_PORT, String.valueOf(port));
        config.setProperty(SimpleHttpServer.SERVER_ROOT, root.getPath());
        SimpleHttpServer server = new SimpleHttpServer(config);
        server.start();
        try {
            HttpURLConnection css = open(port, "/style.css");
            assertEquals(css.getResponseCode(), 200);
            assertEquals(css.getContentType(), "text/css");
            assertEquals(body(css.getInputStream()), "body{}");

            // The bare "/" path is expected to return the contents of index.html.
            HttpURLConnection home = open(port, "/");
            assertEquals(home.getContentType(), "text/html");
            assertEquals(body(home.getInputStream()), "<html>home</html>");

            HttpURLConnection report = open(port, "/report.csv");
            assertEquals(report.getContentType(), "application/octet-stream");
            assertEquals(body(report.getInputStream()), "a;b");

            // HttpURLConnection throws from getInputStream on a 4xx status, so the 404 message is
            // read from getErrorStream.
            HttpURLConnection missing = open(port, "/missing.txt");
            assertEquals(missing.getResponseCode(), 404);
            assertTrue(body(missing.getErrorStream()).contains("'/missing.txt' not found."));

            HttpURLConnection post = open(port, "/index.html");
            post.setRequestMethod("POST");
            // The read timeout bounds the wait for the 405 reply, so a server that never answers
            // POST fails the test instead of hanging it.
            post.setReadTimeout(5000);
            assertEquals(post.getResponseCode(), 405);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    /**
     * Closing the connection's stream after reading lets HttpURLConnection release the connection.
     */
    private static String body(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }
}
