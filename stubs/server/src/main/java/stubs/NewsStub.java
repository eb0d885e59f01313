/*
 * Answers the news and bookshelf requests that the server routes here once handles accepts the
 * path. Single articles come from files in the data folder. The search and saved feeds are built
 * by cutting the objects of the feed file's items array out as raw text and matching fields with
 * regular expressions, not by parsing them. The per-token lists map is the only shared state and
 * is locked for each read or change. The saved feed reads the same saved-articles list that POST
 * /lists fills, and shows it newest first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The news parts of the stub server that are answers rather than files:
 * <ul>
 * <li>{@code GET /news/articles/ID}: the single article {@code news/articles/ID} (JSON, with "{base}" replaced as
 * in every text file; the file has no extension, as the app asks for it by the publisher id alone).</li>
 * <li>{@code GET /news/search?q=WORDS}: a news feed of the articles of {@code news/feed.json} whose title,
 * kicker or summary holds every word of the query (case-insensitive); no query, no items.</li>
 * <li>{@code GET /news/saved}: a news feed of the articles of {@code news/feed.json} in the user's (the bearer
 * token's) "saved-articles" list, most recently saved first; without a token, 401.</li>
 * <li>The bookshelf list service at {@code /lists}, per user (the bearer token): {@code GET /lists} gives
 * {"data": {"LIST": [{"id": "ITEM"}, ...]}}, {@code POST /lists/LIST/ITEM} adds an item,
 * {@code DELETE /lists/LIST/ITEM} removes it; without a token, 401. The lists live as long as the server.</li>
 * </ul>
 */
final class NewsStub {
    static final String SEARCH_PATH = "/news/search";
    static final String LISTS_PATH = "/lists";
    static final String SAVED_PATH = "/news/saved";
    static final String ARTICLES_PATH = "/news/articles/";
    private static final String ARTICLES_DIR = "news/articles";
    static final String SAVED_LIST = "saved-articles";
    private static final Pattern PUBLISHER_ID = Pattern.compile("\"publisher_id\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String FEED_FILE = "news/feed.json";
    private static final Pattern STRING_FIELD = Pattern.compile("\"(title|kicker|summary)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path dataDir;
    private final UnaryOperator<String> substituteBase;
    /** The lists of each user: token -> list id -> item ids in the order added. */
    private final Map<String, Map<String, Set<String>>> lists = new LinkedHashMap<>();

    NewsStub(Path dataDir, UnaryOperator<String> substituteBase) {
        this.dataDir = dataDir;
        this.substituteBase = substituteBase;
    }

    boolean handles(String path) {
        return path.equals(SEARCH_PATH) || path.equals(SAVED_PATH) || path.startsWith(ARTICLES_PATH) || path.equals(LISTS_PATH) || path.startsWith(LISTS_PATH + "/");
    }

    void handle(HttpExchange exchange, String path, String method) throws IOException {
        if (path.equals(SEARCH_PATH)) {
            if (!method.equals("GET")) {
                sendText(exchange, 405, "{\"error\":\"method\"}");
            } else {
                sendText(exchange, 200, search(query(exchange)));
            }
        } else if (path.startsWith(ARTICLES_PATH)) {
            article(exchange, path.substring(ARTICLES_PATH.length()), method);
        } else if (path.equals(SAVED_PATH)) {
            saved(exchange);
        } else {
            lists(exchange, path, method);
        }
    }

    // --- Articles ---

    private void article(HttpExchange exchange, String id, String method) throws IOException {
        Path articles = dataDir.resolve(ARTICLES_DIR);
        Path file = articles.resolve(id).normalize();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            sendText(exchange, 405, "{\"error\":\"method\"}");
        } else if (id.isEmpty() || id.contains("/") || !file.startsWith(articles) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            sendText(exchange, 200, substituteBase.apply(Files.readString(file)));
        }
    }

    // --- Saved articles ---

    private void saved(HttpExchange exchange) throws IOException {
        String token = bearerToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (token == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendText(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        List<String> savedIds;
        synchronized (lists) {
            Set<String> list = lists.getOrDefault(token, Map.of()).getOrDefault(SAVED_LIST, Set.of());
            savedIds = new ArrayList<>(list);
        }
        java.util.Collections.reverse(savedIds);
        Map<String, String> itemsById = new LinkedHashMap<>();
        for (String item : items(substituteBase.apply(Files.readString(dataDir.resolve(FEED_FILE))))) {
            Matcher matcher = PUBLISHER_ID.matcher(item);
            if (matcher.find()) itemsById.put(matcher.group(1), item);
        }
        List<String> saved = new ArrayList<>();
        for (String id : savedIds) {
            String item = itemsById.get(id);
            if (item != null) saved.add(item);
        }
        sendText(exchange, 200, "{\"title\":\"Saved articles\",\"items\":[" + String.join(",", saved) + "]}");
    }

    // --- Search ---

    private String query(HttpExchange exchange) {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery == null) return "";
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            if (name.equals("q")) {
                return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private String search(String query) throws IOException {
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<String> matches = new ArrayList<>();
        if (!query.isBlank()) {
            String feed = substituteBase.apply(Files.readString(dataDir.resolve(FEED_FILE)));
            for (String item : items(feed)) {
                String text = searchableText(item);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) matches.add(item);
            }
        }
        return "{\"title\":" + jsonString("Search: " + query.trim()) + ",\"items\":[" + String.join(",", matches) + "]}";
    }

    private static String searchableText(String item) {
        StringBuilder text = new StringBuilder();
        Matcher matcher = STRING_FIELD.matcher(item);
        while (matcher.find()) {
            text.append(matcher.group(2)).append('\n');
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /** The texts of the objects in the feed's "items" array. */
    private static List<String> items(String feed) {
        List<String> items = new ArrayList<>();
        int start = feed.indexOf("\"items\"");
        if (start < 0) return items;
        int i = feed.indexOf('[', start) + 1;
        int depth = 0;
        int objectStart = -1;
        boolean inString = false;
        for (; i > 0 && i < feed.length(); i++) {
            char c = feed.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) objectStart = i;
            } else if (c == '}') {
                if (--depth == 0) items.add(feed.substring(objectStart, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return items;
    }

    // --- Lists ---

    private void lists(HttpExchange exchange, String path, String method) throws IOException {
        String token = bearerToken(exchange.getRequestHeaders().getFirst("Authorization"));
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(OutputStream.nullOutputStream());
        }
        if (token == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendText(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String[] parts = path.substring(LISTS_PATH.length()).split("/");
        List<String> segments = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) segments.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        }
        synchronized (lists) {
            Map<String, Set<String>> userLists = lists.computeIfAbsent(token, key -> new LinkedHashMap<>());
            if (segments.isEmpty() && method.equals("GET")) {
                sendText(exchange, 200, listsJson(userLists));
            } else if (segments.size() == 2 && method.equals("POST")) {
                userLists.computeIfAbsent(segments.get(0), key -> new LinkedHashSet<>()).add(segments.get(1));
                sendText(exchange, 200, "{}");
            } else if (segments.size() == 2 && method.equals("DELETE")) {
                Set<String> list = userLists.get(segments.get(0));
                if (list != null) list.remove(segments.get(1));
                sendText(exchange, 200, "{}");
            } else {
                sendText(exchange, 405, "{\"error\":\"method\"}");
            }
        }
    }

    private static String listsJson(Map<String, Set<String>> userLists) {
        StringBuilder json = new StringBuilder("{\"data\":{");
        boolean firstList = true;
        for (Map.Entry<String, Set<String>> list : userLists.entrySet()) {
            if (!firstList) json.append(',');
            firstList = false;
            json.append(jsonString(list.getKey())).append(":[");
            boolean firstItem = true;
            for (String item : list.getValue()) {
                if (!firstItem) json.append(',');
                firstItem = false;
                json.append("{\"id\":").append(jsonString(item)).append('}');
            }
            json.append(']');
        }
        return json.append("}}").toString();
    }

    private static String bearerToken(String authorization) {
        if (authorization == null) return null;
        String[] parts = authorization.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("Bearer") || parts[1].isEmpty()) return null;
        return parts[1];
    }

    // --- Answers ---

    private static void sendText(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String jsonString(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
