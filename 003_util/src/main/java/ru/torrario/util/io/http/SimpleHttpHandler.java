package ru.torrario.util.io.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import ru.torrario.util.io.IOUtils;

/**
 *  Handler used to service HTTP requests in a {@link com.sun.net.httpserver.HttpServer}.<br/>
 *  The class {@code SimpleHttpHandler} understands GET-requests only.<br/> 
 *  Type of content is determined by {@code HttpConstants.CONTENT_TYPES} object
 */
public class SimpleHttpHandler implements HttpHandler {

    private static final String UTF_8 = "utf-8";
    private SimpleHttpFileStorage storage;

    public SimpleHttpHandler(Properties config) {
        this.storage = new SimpleHttpFileStorage(config);
    }

    /** Находит файл в файловой системе и посылает ответ */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Only GET is served. Any other method gets 405 with no body.
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
			OutputStream out = exchange.getResponseBody();
            try {
                File file = storage.get(exchange.getRequestURI().toString());
                if (file.exists() && file.isFile()) {
                    // The extension keeps its dot, so "index.html" gives ".html". A name without a
                    // dot, or with an extension not in the map, gets the "" entry.
                    int dotIndex = file.getName().lastIndexOf('.');
                    String ext = dotIndex != -1 ? file.getName().substring(dotIndex) : "";
                    String contentType = HttpConstants.CONTENT_TYPES.getOrDefault(ext, HttpConstants.CONTENT_TYPES.get(""));
                    Headers responseHeaders = exchange.getResponseHeaders();
                    // Headers must be set before sendResponseHeaders, which commits them. The file
                    // length fixes the body size, which must match exactly the bytes copied below.
                    responseHeaders.set("Content-Type", contentType);
                    exchange.sendResponseHeaders(200, file.length());

                    FileInputStream fin = new FileInputStream(file);
                    try {
                        IOUtils.copyLarge(fin, out);
                    } finally {
                        IOUtils.closeQuietly(fin);
                    }
                } else {
                    // The request URI is escaped because it is echoed into the HTML body.
                    sendError(exchange, 404, "'" + escapeHtml(exchange.getRequestURI().toString()) + "' not found.");
                }
                out.flush();
            } finally {
                // Closing the response body ends the exchange, on both the file path and the 404
                // path.
                IOUtils.closeQuietly(out);
            }
        } else {
            exchange.getResponseHeaders().set("Allow", "GET");
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
        }
    }

    /** Высылает заданную ошибку в HTML-формате и её код */
    private void sendError(HttpExchange exchange, int errorCode, String message) throws IOException {
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", "text/html; charset=" + UTF_8);
        // A length of 0 makes HttpServer send the body chunked, since its size is not known yet.
        exchange.sendResponseHeaders(errorCode, 0);
        StringBuilder writer = new StringBuilder(1024);
        writer.append("<html><title>error</title><body><h1>Error :").append(errorCode).append("</h1><br>");
        writer.append(message);
        writer.append("</body></html>");
        byte[] data = writer.toString().getBytes(UTF_8);
        // The stream is flushed and closed by handle, not here.
        exchange.getResponseBody().write(data);
    }

    /** Экранирует специальные символы HTML */
    private static String escapeHtml(String text) {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
