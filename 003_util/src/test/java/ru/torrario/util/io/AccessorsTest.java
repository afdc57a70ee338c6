/*
 * Tests two I/O helpers against real resources. Basic credentials registered for a URL are checked
 * against an in-process HTTP server on a free port. A file-backed value must be rebuilt only after
 * the file's modification time changes, and reused otherwise.
 */
package ru.torrario.util.io;

import static org.testng.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

public class AccessorsTest {

    @Test
    public void authenticatorAnswersBasicAuthChallenge() throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the OS choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/secured", exchange -> {
            // Any request without exactly the expected header is challenged, so the client
            // succeeds only when it answers with the credentials.
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = "granted".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/secured";
            AuthenticatorSupport.addAuthentication(url, "user", "secret");
            // A path under the registered URL still gets 401, so the credentials are offered only
            // for the exact registered URL.
            assertEquals(((HttpURLConnection) new URL(url + "/other").openConnection()).getResponseCode(), 401);
            try (InputStream in = new URL(url).openStream()) {
                assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), "granted");
            }
            // Removed afterwards so the registration does not outlive this test.
            AuthenticatorSupport.removeAuthentication(url);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshableFileAccessorRebuildsAfterChange() throws Exception {
        File file = File.createTempFile("value", ".txt");
        Files.write(file.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        AtomicInteger conversions = new AtomicInteger();
        RefreshableFileAccessor<String> accessor = new RefreshableFileAccessor<>(file.getPath(), source -> {
            conversions.incrementAndGet();
            try {
                return new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(accessor.getValue(), "one");
        // The second read reuses the cached value, so only one conversion has run.
        assertEquals(accessor.getValue(), "one");
        assertEquals(conversions.get(), 1);
        Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        // The timestamp is pushed forward 2 s because file systems can store modification times
        // coarsely, and a rewrite within the same tick could otherwise look unchanged.
        file.setLastModified(file.lastModified() + 2000);
        assertEquals(accessor.getValue(), "two");
        assertEquals(conversions.get(), 2);
    }
}
