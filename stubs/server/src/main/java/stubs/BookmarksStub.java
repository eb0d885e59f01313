package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The issue page bookmarks service ({@code /bookmarks}, the URL an app config's "maggio_bookmarks"
 * names), kept in memory per user (the request's Authorization; 401 without one):
 * GET lists the user's bookmarks, oldest first, as
 * {@code [{"issue_uuid", "page_number", "description", "thumbnail_url"}, ...]}; POST
 * {@code {"issue_uuid", "page_number"}} adds one (the description names the page counted from 1, as
 * page_number is the page's index; the thumbnail is the issue's cover); DELETE
 * {@code ?issue_uuid=&page_number=} removes one.
 */
final class BookmarksStub {
    private final StubServer server;
    private final Map<String, List<Map<String, Object>>> bookmarksByUser = new ConcurrentHashMap<>();

    BookmarksStub(StubServer server) {
        this.server = server;
    }

    /** True when the request was one of the bookmarks service and has been answered. */
    boolean handle(HttpExchange exchange, String path, String method) throws IOException {
        if (!path.equals("/bookmarks")) {
            return false;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || authorization.isBlank()) {
            exchange.sendResponseHeaders(401, -1);
            return true;
        }
        List<Map<String, Object>> bookmarks = bookmarksByUser.computeIfAbsent(authorization.trim(), user -> new ArrayList<>());
        synchronized (bookmarks) {
            switch (method) {
                case "GET" -> send(exchange, 200, JsonLite.write(bookmarks));
                case "POST" -> {
                    Map<?, ?> body;
                    try (InputStream in = exchange.getRequestBody()) {
                        body = (Map<?, ?>) JsonLite.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    String issue = String.valueOf(body.get("issue_uuid"));
                    long page = ((Number) body.get("page_number")).longValue();
                    bookmarks.removeIf(it -> it.get("issue_uuid").equals(issue) && it.get("page_number").equals(page));
                    Map<String, Object> bookmark = new LinkedHashMap<>();
                    bookmark.put("issue_uuid", issue);
                    bookmark.put("page_number", page);
                    bookmark.put("description", "Page " + (page + 1));
                    bookmark.put("thumbnail_url", server.baseUrl() + "/editions/covers/" + issue + ".png");
                    bookmarks.add(bookmark);
                    send(exchange, 201, JsonLite.write(bookmark));
                }
                case "DELETE" -> {
                    Map<String, String> query = new HashMap<>();
                    String raw = exchange.getRequestURI().getRawQuery();
                    for (String pair : raw == null ? new String[0] : raw.split("&")) {
                        int equals = pair.indexOf('=');
                        if (equals > 0) {
                            query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                        }
                    }
                    boolean removed = bookmarks.removeIf(it -> it.get("issue_uuid").equals(query.get("issue_uuid"))
                            && String.valueOf(it.get("page_number")).equals(query.get("page_number")));
                    send(exchange, removed ? 200 : 404, "{}");
                }
                default -> {
                    exchange.getResponseHeaders().set("Allow", "GET, POST, DELETE");
                    exchange.sendResponseHeaders(405, -1);
                }
            }
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
