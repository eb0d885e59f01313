package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The book library's search service ({@code GET /books/search}), computed from the stub's books
 * ({@code data/books/metadata/}): a book is found when each word of the query ({@code q}) begins a
 * word of its title or author; {@code kind} (comma separated: book, album, playlist,
 * podcast_episode; a book without a kind is a book) and {@code category} narrow the search.
 * Answer: {"results": [metadata, ...]} by title.
 */
final class BookSearchStub {
    private final Path metadataDir;
    private final StubServer server;

    BookSearchStub(StubServer server, Path dataDir) {
        this.server = server;
        this.metadataDir = dataDir.resolve("books").resolve("metadata");
    }

    /** True when the request was a search and has been answered. */
    boolean handle(HttpExchange exchange, String path, String method) throws IOException {
        if (!path.equals("/books/search") || !method.equals("GET")) {
            return false;
        }
        Map<String, String> query = queryParameters(exchange.getRequestURI().getRawQuery());
        List<String> words = words(query.getOrDefault("q", ""));
        Set<String> kinds = new HashSet<>();
        for (String kind : query.getOrDefault("kind", "").split(",")) {
            if (!kind.isBlank()) {
                kinds.add(kind.trim().toLowerCase(Locale.ROOT));
            }
        }
        String category = query.get("category");
        List<Map<?, ?>> found = new ArrayList<>();
        if (!words.isEmpty() && Files.isDirectory(metadataDir)) {
            List<Path> files;
            try (Stream<Path> list = Files.list(metadataDir)) {
                files = list.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                Map<?, ?> book = (Map<?, ?>) JsonLite.parse(server.substituteBase(Files.readString(file)));
                List<String> bookWords = words(text(book.get("title")) + " " + text(book.get("author")) + " " + text(book.get("artist")));
                boolean matches = words.stream().allMatch(word -> bookWords.stream().anyMatch(w -> w.startsWith(word)));
                String kind = book.get("kind") == null ? "book" : text(book.get("kind")).toLowerCase(Locale.ROOT);
                Object extra = book.get("extra");
                String bookCategory = extra instanceof Map ? text(((Map<?, ?>) extra).get("category")) : "";
                if (matches && (kinds.isEmpty() || kinds.contains(kind))
                        && (category == null || category.equalsIgnoreCase(bookCategory))) {
                    found.add(book);
                }
            }
        }
        found.sort((a, b) -> text(a.get("title")).compareToIgnoreCase(text(b.get("title"))));
        byte[] bytes = JsonLite.write(Map.of("results", found)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return true;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery == null) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            parameters.put(name, value);
        }
        return parameters;
    }

    /** The lowercase words (runs of letters and digits) of {@code text}. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
