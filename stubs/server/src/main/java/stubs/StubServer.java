/*
 * Stand-in for the app's backends, for local runs and tests. It is not part of the app: a small HTTP
 * server (the JDK's com.sun.net.httpserver) that plays the distribution service (app config), the asset
 * pack host and the entitlements service from the files of stubs/data/.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves the data folder (stubs/data/) over HTTP on the loopback interface.
 * <ul>
 *   <li>{@code /distribution/} (any query, e.g. {@code ?bundle_identifier=...&client_version=...}): the app
 *   config, {@code distribution/appconfig.json}.</li>
 *   <li>{@code /assetpack/manifest.json}: a Fetch manifest of the files under {@code assetpack/} (path, byte
 *   count and sha256 of each file as served), made at start.</li>
 *   <li>{@code /entitlements} (GET or POST): with {@code Authorization: Bearer TOKEN}, the response in
 *   {@code entitlements/tokens/TOKEN.json} or 401 if the data folder has no such token; without an
 *   Authorization header, {@code entitlements/free.json}. The text {@code {jwt}} in a response becomes an
 *   unsigned JWT whose payload is the file beside it named {@code *.claims.json}.</li>
 *   <li>{@code /oauth2/token} (POST form): the sign-in provider's token endpoint, a stand-in: password and
 *   refresh-token grants for the users of {@code oauth2/users.properties} (user = access token); an empty
 *   password is refused.</li>
 *   <li>{@code /push/registrations} and {@code /analytics/events}: keep the body of each POST (the app's push
 *   token registrations, its analytics events; answered 204); a GET answers them as a JSON array, oldest
 *   first.</li>
 *   <li>{@code /editions/download_info/GUID.json}: an issue's download info. One that names a
 *   {@code "required_entitlement"} is served only with {@code Authorization: Bearer JWT} whose payload lists that
 *   entitlement in {@code "entitlements"}: 401 without a JWT, 403 when it lacks the entitlement. One without it
 *   (a free issue) is served to anyone.</li>
 *   <li>{@code .../v4/issues_authorization.json} with an {@code X-Authorization-Identifier} header: the file, with
 *   {@code "maggio_bearer_token": "device-IDENTIFIER"} (the token the issue page bookmarks service takes).</li>
 *   <li>Any other path: the file at that path under the data folder, or 404.</li>
 * </ul>
 * In every served text file (json, html, css, js, txt, xml, svg) "{base}" is replaced by {@link #baseUrl()},
 * so the URLs in the app config point back at this server. Each 200 carries an ETag (the sha256 of the body);
 * a matching If-None-Match is answered 304. Files answer a single-range Range request with 206 (416 when the
 * range is outside the file).
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8790;

    private static final String BASE_PLACEHOLDER = "{base}";
    private static final String JWT_PLACEHOLDER = "{jwt}";
    private static final String APP_CONFIG_FILE = "distribution/appconfig.json";
    private static final String ASSET_PACK_DIR = "assetpack";
    private static final String ASSET_PACK_MANIFEST = "manifest.json";
    private static final String ENTITLEMENTS_DIR = "entitlements";
    private static final String DOWNLOAD_INFO_DIR = "editions/download_info";
    private static final Pattern REQUIRED_ENTITLEMENT_PATTERN =
            Pattern.compile("\"required_entitlement\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ENTITLEMENTS_CLAIM_PATTERN =
            Pattern.compile("\"entitlements\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final String OAUTH2_DIR = "oauth2";
    private static final String OAUTH2_TOKEN_PATH = "/oauth2/token";
    private static final String OAUTH2_USERS_FILE = "oauth2/users.properties";
    private static final String REFRESH_TOKEN_PREFIX = "refresh-";
    private static final int OAUTH2_TOKEN_LIFETIME_SECONDS = 3600;
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[A-Za-z0-9._~-]+");
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Set<String> TEXT_EXTENSIONS = Set.of("json", "html", "htm", "css", "js", "txt", "xml", "svg");
    private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("htm", "text/html; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("js", "application/javascript; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("xml", "application/xml; charset=utf-8"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("pdf", "application/pdf"));

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final String baseUrl;
    private final byte[] assetPackManifest;
    private final NewsStub newsStub;
    private final BooksStub books;
    private final BookSearchStub bookSearch;
    private final BookmarksStub bookmarks = new BookmarksStub(this);
    /** The bodies POSTed to each collecting path, by path. */
    private final Map<String, List<String>> collected = Map.of(
            "/push/registrations", Collections.synchronizedList(new ArrayList<>()),
            "/analytics/events", Collections.synchronizedList(new ArrayList<>()));

    private StubServer(HttpServer server, ExecutorService executor, Path dataDir) throws IOException {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.assetPackManifest = buildAssetPackManifest();
        this.newsStub = new NewsStub(dataDir, this::substituteBase);
        this.books = new BooksStub(this, dataDir);
        this.bookSearch = new BookSearchStub(this, dataDir);
    }

    /** Starts serving the project's stubs/data/ on the given port (0: any free port). */
    public static StubServer start(int port) {
        return start(port, findDataDir());
    }

    /** Starts serving {@code dataDir} on the given port (0: any free port). */
    public static StubServer start(int port, Path dataDir) {
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer stub = new StubServer(httpServer, executor, dataDir.toAbsolutePath().normalize());
            httpServer.createContext("/", stub::handle);
            httpServer.setExecutor(executor);
            httpServer.start();
            return stub;
        } catch (IOException e) {
            executor.shutdownNow();
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves on port 8790, or on the port given as the first argument, until the process is killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("StubServer: serving " + stub.dataDir + " at " + stub.baseUrl());
        // The server's dispatcher thread keeps the process alive.
    }

    // --- Requests ---

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/entitlements")) {
                entitlements(exchange, method);
            } else if (path.equals(OAUTH2_TOKEN_PATH)) {
                oauth2Token(exchange, method);
            } else if (bookmarks.handle(exchange, path, method)) {
                // The issue page bookmarks service (BookmarksStub).
            } else if (bookSearch.handle(exchange, path, method)) {
                // The book library's search (BookSearchStub).
            } else if (books.handle(exchange, path, method)) {
                // The book library's services (BooksStub).
            } else if (collected.containsKey(path)) {
                collect(exchange, method, collected.get(path));
            } else if (newsStub.handles(path)) {
                newsStub.handle(exchange, path, method);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                sendError(exchange, 405);
            } else if (path.equals("/distribution") || path.equals("/distribution/")) {
                sendFile(exchange, dataDir.resolve(APP_CONFIG_FILE));
            } else if (path.equals("/" + ASSET_PACK_DIR + "/" + ASSET_PACK_MANIFEST)) {
                send(exchange, 200, CONTENT_TYPES.get("json"), assetPackManifest, true);
            } else if (path.startsWith("/" + DOWNLOAD_INFO_DIR + "/")) {
                downloadInfo(exchange, dataDir.resolve(path.substring(1)).normalize());
            } else if (path.endsWith("/v4/issues_authorization.json") && exchange.getRequestHeaders().containsKey("X-Authorization-Identifier")) {
                issuesAuthorization(exchange, dataDir.resolve(path.substring(1)).normalize());
            } else if (path.startsWith("/" + ENTITLEMENTS_DIR + "/") || path.startsWith("/" + OAUTH2_DIR + "/")) {
                // The token files are answers of /entitlements and the users of /oauth2/token, not files to hand out.
                sendError(exchange, 404);
            } else {
                Path file = dataDir.resolve(path.substring(1)).normalize();
                if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
                    sendError(exchange, 404);
                } else {
                    sendFile(exchange, file);
                }
            }
            log(exchange);
        } catch (IOException | RuntimeException e) {
            System.err.println("StubServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
            if (exchange.getResponseCode() == -1) {
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                    // The client is gone.
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void collect(HttpExchange exchange, String method, List<String> bodies) throws IOException {
        if (method.equals("POST")) {
            try (InputStream body = exchange.getRequestBody()) {
                bodies.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("GET")) {
            StringBuilder json = new StringBuilder("[");
            synchronized (bodies) {
                for (String body : bodies) {
                    if (json.length() > 1) json.append(',');
                    json.append(jsonString(body));
                }
            }
            send(exchange, 200, CONTENT_TYPES.get("json"), json.append(']').toString().getBytes(StandardCharsets.UTF_8), false);
        } else {
            exchange.getResponseHeaders().set("Allow", "GET, POST");
            sendError(exchange, 405);
        }
    }

    private void entitlements(HttpExchange exchange, String method) throws IOException {
        if (!method.equals("GET") && !method.equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "GET, POST");
            sendError(exchange, 405);
            return;
        }
        // Whatever a POST carries (e.g. purchases) does not change the answer.
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(OutputStream.nullOutputStream());
        }
        exchange.getResponseHeaders().set("Vary", "Authorization");
        Path entitlementsDir = dataDir.resolve(ENTITLEMENTS_DIR);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Path response;
        if (authorization == null) {
            response = entitlementsDir.resolve("free.json");
        } else {
            String token = bearerToken(authorization);
            response = token == null ? null : entitlementsDir.resolve("tokens").resolve(token + ".json");
            if (response == null || !Files.isRegularFile(response)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                send(exchange, 401, CONTENT_TYPES.get("json"),
                        "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
        }
        String text = substituteBase(Files.readString(response));
        if (text.contains(JWT_PLACEHOLDER)) {
            Path claims = response.resolveSibling(fileName(response).replaceFirst("\\.json$", ".claims.json"));
            text = text.replace(JWT_PLACEHOLDER, unsignedJwt(substituteBase(Files.readString(claims))));
        }
        send(exchange, 200, CONTENT_TYPES.get("json"), text.getBytes(StandardCharsets.UTF_8), false);
    }

    private void downloadInfo(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(dataDir.resolve(DOWNLOAD_INFO_DIR)) || !Files.isRegularFile(file)) {
            sendError(exchange, 404);
            return;
        }
        Matcher required = REQUIRED_ENTITLEMENT_PATTERN.matcher(Files.readString(file));
        if (required.find()) {
            exchange.getResponseHeaders().set("Vary", "Authorization");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String jwt = authorization == null ? null : bearerToken(authorization);
            String claims = jwt == null ? null : jwtPayload(jwt);
            if (claims == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                send(exchange, 401, CONTENT_TYPES.get("json"),
                        "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            Matcher entitlements = ENTITLEMENTS_CLAIM_PATTERN.matcher(claims);
            if (!entitlements.find() || !entitlements.group(1).contains("\"" + required.group(1) + "\"")) {
                send(exchange, 403, CONTENT_TYPES.get("json"),
                        "{\"error\":\"no_entitlement\"}".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
        }
        sendFile(exchange, file);
    }

    /** The payload (claims JSON) of a JWT, or null when the text is no JWT. */
    private static String jwtPayload(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The sign-in provider's token endpoint (a stand-in for an OAuth2 provider): a form POST with
     * {@code grant_type=password}, {@code username} and {@code password} answers the access token that
     * {@code oauth2/users.properties} lists for the user (an entitlements token of this server), with a
     * refresh token and an unsigned ID token (with the claims of that token's entitlements); {@code grant_type=refresh_token} with that refresh token
     * answers the same again. An empty password, a user not listed or an unknown refresh token is refused
     * with 400 {@code invalid_grant}; any password that is not empty passes.
     */
    private void oauth2Token(HttpExchange exchange, String method) throws IOException {
        // The asset pack's sign-in page asks from the app's loopback article server (another origin).
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if (!method.equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "POST");
            sendError(exchange, 405);
            return;
        }
        Map<String, String> form = new java.util.HashMap<>();
        try (InputStream body = exchange.getRequestBody()) {
            for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                String key = java.net.URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                form.put(key, value);
            }
        }
        java.util.Properties users = new java.util.Properties();
        Path usersFile = dataDir.resolve(OAUTH2_USERS_FILE);
        if (Files.isRegularFile(usersFile)) {
            try (java.io.Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
                users.load(reader);
            }
        }
        String grantType = form.getOrDefault("grant_type", "");
        String userName = null;
        String error = null;
        if (grantType.equals("password")) {
            userName = form.getOrDefault("username", "");
            if (form.getOrDefault("password", "").isEmpty()) {
                error = "The password is empty.";
            } else if (users.getProperty(userName) == null) {
                error = "No such user.";
            }
        } else if (grantType.equals("refresh_token")) {
            String refreshToken = form.getOrDefault("refresh_token", "");
            for (String name : users.stringPropertyNames()) {
                if ((REFRESH_TOKEN_PREFIX + users.getProperty(name)).equals(refreshToken)) {
                    userName = name;
                }
            }
            if (userName == null) {
                error = "Unknown refresh token.";
            }
        } else {
            send(exchange, 400, CONTENT_TYPES.get("json"),
                    "{\"error\":\"unsupported_grant_type\"}".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        if (error != null) {
            send(exchange, 400, CONTENT_TYPES.get("json"),
                    ("{\"error\":\"invalid_grant\",\"error_description\":" + jsonString(error) + "}")
                            .getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        String accessToken = users.getProperty(userName);
        // The ID token carries the claims the entitlements service gives the user's token (e.g. the
        // e-paper downloads read its entitlements), or only who the user is.
        Path claims = dataDir.resolve(ENTITLEMENTS_DIR).resolve("tokens").resolve(accessToken + ".claims.json");
        String idToken = Files.isRegularFile(claims)
                ? unsignedJwt(substituteBase(Files.readString(claims)))
                : unsignedJwt("{\"iss\":" + jsonString(baseUrl() + OAUTH2_TOKEN_PATH) + ",\"sub\":"
                        + jsonString(userName) + ",\"email\":" + jsonString(userName) + "}");
        String response = "{\"access_token\":" + jsonString(accessToken)
                + ",\"token_type\":\"Bearer\",\"expires_in\":" + OAUTH2_TOKEN_LIFETIME_SECONDS
                + ",\"refresh_token\":" + jsonString(REFRESH_TOKEN_PREFIX + accessToken)
                + ",\"id_token\":" + jsonString(idToken) + "}";
        send(exchange, 200, CONTENT_TYPES.get("json"), response.getBytes(StandardCharsets.UTF_8), false);
    }

    /** The token of a "Bearer TOKEN" header, or null when the header is of another scheme or no valid token. */
    private static String bearerToken(String authorization) {
        String[] parts = authorization.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("Bearer") || !TOKEN_PATTERN.matcher(parts[1]).matches()) {
            return null;
        }
        return parts[1];
    }

    /** The issues authorization file, with the device's maggio bearer token (named after its authorization identifier). */
    @SuppressWarnings("unchecked")
    private void issuesAuthorization(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            sendError(exchange, 404);
            return;
        }
        Map<String, Object> answer = (Map<String, Object>) JsonLite.parse(substituteBase(Files.readString(file)));
        answer.put("maggio_bearer_token", "device-" + exchange.getRequestHeaders().getFirst("X-Authorization-Identifier"));
        send(exchange, 200, CONTENT_TYPES.get("json"), JsonLite.write(answer).getBytes(StandardCharsets.UTF_8), false);
    }

    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        String extension = extension(file);
        String contentType = CONTENT_TYPES.getOrDefault(extension, "application/octet-stream");
        send(exchange, 200, contentType, servedBytes(file), true);
    }

    /**
     * Sends {@code body} with an ETag; answers 304 to a matching If-None-Match and, when {@code ranges} is
     * set, 206/416 to a Range request.
     */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean ranges)
            throws IOException {
        Headers requestHeaders = exchange.getRequestHeaders();
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType);
        headers.set("Cache-Control", "no-cache");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (status != 200) {
            respond(exchange, status, body, head);
            return;
        }
        String etag = "\"" + sha256Hex(body) + "\"";
        headers.set("ETag", etag);
        if (ranges) {
            headers.set("Accept-Ranges", "bytes");
        }
        String ifNoneMatch = requestHeaders.getFirst("If-None-Match");
        if (ifNoneMatch != null && etagMatches(ifNoneMatch, etag)) {
            headers.remove("Content-Type");
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String range = requestHeaders.getFirst("Range");
        String ifRange = requestHeaders.getFirst("If-Range");
        if (ranges && range != null && (ifRange == null || ifRange.trim().equals(etag))) {
            Matcher matcher = RANGE_PATTERN.matcher(range.trim());
            // Several ranges in one request are not served: the whole body answers them (RFC 9110 allows it).
            if (matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                long length = body.length;
                long first;
                long last;
                if (matcher.group(1).isEmpty()) {
                    // "bytes=-N": the last N bytes.
                    long suffix = Long.parseLong(matcher.group(2));
                    first = Math.max(0, length - suffix);
                    last = length - 1;
                    if (suffix == 0) {
                        first = length;
                    }
                } else {
                    first = Long.parseLong(matcher.group(1));
                    last = matcher.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(matcher.group(2)), length - 1);
                }
                if (first >= length || first > last) {
                    headers.set("Content-Range", "bytes */" + length);
                    headers.remove("ETag");
                    respond(exchange, 416, new byte[0], head);
                    return;
                }
                byte[] part = new byte[(int) (last - first + 1)];
                System.arraycopy(body, (int) first, part, 0, part.length);
                headers.set("Content-Range", "bytes " + first + "-" + last + "/" + length);
                respond(exchange, 206, part, head);
                return;
            }
        }
        respond(exchange, 200, body, head);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body, boolean head) throws IOException {
        if (head || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendError(HttpExchange exchange, int status) throws IOException {
        byte[] body = ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        send(exchange, status, CONTENT_TYPES.get("json"), body, false);
    }

    /** If-None-Match holds "*" or a comma-separated list of (possibly weak) ETags. */
    private static boolean etagMatches(String ifNoneMatch, String etag) {
        for (String candidate : ifNoneMatch.split(",")) {
            String tag = candidate.trim();
            if (tag.startsWith("W/")) {
                tag = tag.substring(2);
            }
            if (tag.equals("*") || tag.equals(etag)) {
                return true;
            }
        }
        return false;
    }

    private static void log(HttpExchange exchange) {
        System.out.println("StubServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + exchange.getResponseCode());
    }

    // --- Data ---

    /** The bytes a file is served with: text files with "{base}" replaced by the base URL. */
    private byte[] servedBytes(Path file) throws IOException {
        if (TEXT_EXTENSIONS.contains(extension(file))) {
            return substituteBase(Files.readString(file)).getBytes(StandardCharsets.UTF_8);
        }
        return Files.readAllBytes(file);
    }

    String substituteBase(String text) {
        return text.replace(BASE_PLACEHOLDER, baseUrl);
    }

    /**
     * The Fetch manifest of the asset pack: {"files":[{"file","bytes","sha256","encryption":null}, ...]}, each
     * file's path relative to the manifest, its size and the sha256 (lowercase hex) of its bytes as served.
     */
    private byte[] buildAssetPackManifest() throws IOException {
        Path assetPackDir = dataDir.resolve(ASSET_PACK_DIR);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(assetPackDir)) {
            try (Stream<Path> walk = Files.walk(assetPackDir)) {
                walk.filter(Files::isRegularFile)
                        .filter(file -> !assetPackDir.relativize(file).toString().equals(ASSET_PACK_MANIFEST))
                        .forEach(files::add);
            }
        }
        Collections.sort(files);
        StringBuilder json = new StringBuilder("{\n  \"files\": [");
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            byte[] bytes = servedBytes(file);
            String relative = assetPackDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
            json.append(i == 0 ? "\n" : ",\n")
                    .append("    {\"file\": ").append(jsonString(relative))
                    .append(", \"bytes\": ").append(bytes.length)
                    .append(", \"sha256\": \"").append(sha256Hex(bytes))
                    .append("\", \"encryption\": null}");
        }
        json.append("\n  ]\n}\n");
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** header.payload. with {"alg":"none"}: the app reads the claims; nothing here can sign them. */
    private static String unsignedJwt(String claimsJson) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        return encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(compactJson(claimsJson).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Drops the whitespace between JSON tokens (outside strings). */
    private static String compactJson(String json) {
        StringBuilder out = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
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

    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fileName(Path file) {
        return file.getFileName().toString();
    }

    private static String extension(Path file) {
        String name = fileName(file);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * stubs/data/ of this checkout: the system property "stubs.data" if set; else found beside the compiled
     * classes (stubs/server/target/classes), else in the working directory or one of its parents.
     */
    static Path findDataDir() {
        String property = System.getProperty("stubs.data");
        if (property != null) {
            return Paths.get(property);
        }
        List<Path> starts = new ArrayList<>();
        try {
            starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
            // No code source: the working directory is still searched.
        }
        starts.add(Paths.get("").toAbsolutePath());
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path candidate = dir.resolve("stubs").resolve("data");
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("stubs/data not found above " + starts + "; set -Dstubs.data=PATH");
    }
}
