/*
 * Maps file extensions, written with the leading dot, to MIME content types, and the empty key
 * gives the generic binary type for names without an extension. Lookups are exact and
 * case-sensitive, and get on this immutable Guava map returns null for an unlisted extension.
 */
package ru.torrario.util.io.http;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Типы содержимого по расширению файла (с точкой)
 */
public interface HttpConstants {

    Map<String, String> CONTENT_TYPES = ImmutableMap.<String, String>builder()
            .put("", "application/octet-stream")
            .put(".html", "text/html")
            .put(".htm", "text/html")
            .put(".css", "text/css")
            .put(".js", "application/javascript")
            .put(".json", "application/json")
            .put(".xml", "text/xml")
            .put(".txt", "text/plain")
            .put(".png", "image/png")
            .put(".gif", "image/gif")
            .put(".jpg", "image/jpeg")
            .put(".jpeg", "image/jpeg")
            .put(".ico", "image/x-icon")
            .put(".svg", "image/svg+xml")
            .put(".pdf", "application/pdf")
            .put(".zip", "application/zip")
            .build();
}
