package ru.torrario.stubs.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Jira server, which cannot be had here: it serves only the call that
 * JiraTestExecutionListener makes, POST /rest/api/2/issue/{issue}/comment with Basic auth, on a
 * free port of 127.0.0.1. It records every comment it accepts and answers as Jira does: 201 with
 * the created comment, 401 for wrong credentials, 404 for an unknown issue.
 */
public class JiraStub implements AutoCloseable {

    private static final Pattern COMMENT_PATH = Pattern.compile("/rest/api/2/issue/([^/]+)/comment");

    private final HttpServer server;
    private final String credentials;
    private final List<String> issues;
    private final List<Map.Entry<String, String>> comments = new CopyOnWriteArrayList<>();
    private final ObjectMapper json = new ObjectMapper();

    public JiraStub(String user, String password, List<String> issues) throws IOException {
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.issues = issues;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/api/2/issue/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Accepted comments as (issue, body) pairs, in arrival order. */
    public List<Map.Entry<String, String>> comments() {
        return comments;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = COMMENT_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            answer(exchange, 404, "{\"errorMessages\":[\"Not found\"]}");
        } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"errorMessages\":[\"You are not authenticated\"]}");
        } else if (!issues.contains(matcher.group(1))) {
            answer(exchange, 404, "{\"errorMessages\":[\"Issue Does Not Exist\"]}");
        } else {
            JsonNode request = json.readTree(exchange.getRequestBody());
            String body = request.path("body").asText();
            comments.add(Map.entry(matcher.group(1), body));
            // The created comment carries only id and body, with the id equal to the count of
            // comments accepted so far. Jira's own answer also holds fields such as self, author
            // and created.
            answer(exchange, 201, json.writeValueAsString(Map.of("id", String.valueOf(comments.size()), "body", body)));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
