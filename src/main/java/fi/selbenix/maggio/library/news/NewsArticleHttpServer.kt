/*
 * Runs a blocking-socket HTTP/1.1 server. start binds the socket and hands the accept loop to
 * acceptExecutor, and each accepted socket goes to handle on requestExecutor, which reads one
 * request line, skips the headers and writes one reply before closing. A path is first mapped to a
 * local file through fileForPath: the MRAID script, the asset-pack folder, or an article's feed
 * asset folder found among articlesProvider's articles. Only when that gives no regular file does
 * respondFromNetworking parse the path again with articleRequest and pass on the networking
 * result, mapping its failures to HTTP status codes. The one mutable field is serverSocket, which
 * the synchronized start and stop guard.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * A small HTTP server on the loopback interface that hands the app's web views their files (see
 * [NewsArticleHttpUrlFactory] for the paths): asset-pack pages, the MRAID script, and articles:
 * an article's page (`index.html`, or its folder) is its HTML document, and its other files come
 * from its feed asset folder (articles of [articlesProvider]) or else through [networking] (the
 * remote articles URL, or the offline news cache). GET only; each request is read and answered on
 * [requestExecutor]; [acceptExecutor] runs the accept loop.
 */
class NewsArticleHttpServer private constructor(
    private val articlesProvider: NewsFullArticlesProvider?,
    private val assetPackDir: () -> File?,
    private val mraidFile: () -> File?,
    private val acceptExecutor: ScheduledExecutorService,
    private val requestExecutor: Executor,
    private val port: Int,
    private val networking: () -> NewsNetworking?,
) {
    /** The server for asset-pack pages (paywall, sign-in, welcome). */
    @JvmOverloads
    constructor(
        assetPackDir: () -> File?,
        mraidFile: () -> File?,
        acceptExecutor: ScheduledExecutorService,
        requestExecutor: Executor,
        port: Int,
        networking: () -> NewsNetworking? = { null },
    ) : this(null, assetPackDir, mraidFile, acceptExecutor, requestExecutor, port, networking)

    /** The server for the article swiper's articles. */
    constructor(
        articlesProvider: NewsFullArticlesProvider,
        mraidFile: () -> File?,
        acceptExecutor: ScheduledExecutorService,
        requestExecutor: Executor,
        port: Int,
        networking: () -> NewsNetworking? = { null },
    ) : this(articlesProvider, { null }, mraidFile, acceptExecutor, requestExecutor, port, networking)

    /**
     * Volatile because getListeningPort reads it without the lock, from any thread.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /** Binds the socket (so [getListeningPort] is known on return) and starts accepting. */
    @Synchronized
    fun start() {
        // Calling start again while a socket is bound does nothing.
        if (serverSocket != null) return
        // Bound to the loopback address only, so other devices cannot connect. If port is 0, the
        // system picks a free port, which getListeningPort then reports.
        val socket = ServerSocket(port, BACKLOG, InetAddress.getLoopbackAddress())
        serverSocket = socket
        acceptExecutor.execute {
            // Runs until stop closes the socket: accept then throws SocketException and the loop
            // ends. Any other IOException is logged and accepting goes on.
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: SocketException) {
                    break
                } catch (e: IOException) {
                    Log.error(e)
                    continue
                }
                // Each connection is handed off, so a slow request does not hold up accepting.
                requestExecutor.execute { handle(client) }
            }
        }
    }

    @Synchronized
    fun stop() {
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            Log.error(e)
        }
        serverSocket = null
        acceptExecutor.shutdown()
    }

    /** The port the server listens on, or 0 before [start]. */
    fun getListeningPort(): Int = serverSocket?.localPort ?: 0

    /**
     * Serves one request per connection: use closes the socket when handle returns, which matches
     * the Connection: close header.
     */
    private fun handle(client: Socket) {
        client.use { socket ->
            try {
                val input = BufferedInputStream(socket.getInputStream())
                val requestLine = readLine(input) ?: return
                // The headers are read and dropped: nothing here depends on them.
                while (!readLine(input).isNullOrEmpty()) Unit
                val parts = requestLine.split(' ')
                val output = socket.getOutputStream()
                // HEAD is accepted and answered with headers only. Any other method, or a request
                // line without a path, gets 405.
                if (parts.size < 2 || (parts[0] != "GET" && parts[0] != "HEAD")) {
                    respond(output, 405, "Method Not Allowed", "text/plain", null)
                    return
                }
                // Query and fragment are stripped before mapping, so ?v=2 on an asset URL finds
                // the same file.
                val path = parts[1].substringBefore('?').substringBefore('#')
                val file = fileForPath(path)
                // A path that names a folder or a missing file goes on to networking.
                if (file != null && file.isFile) {
                    respond(output, 200, "OK", mimeType(file.name, mimeTypeMap), file.takeIf { parts[0] == "GET" }, file.length())
                } else {
                    respondFromNetworking(output, path, parts[0] == "GET")
                }
            } catch (e: IOException) {
                Log.error(e)
            }
        }
    }

    /** The file a request path names, or null; a path leaving its folder ("..") names none. */
    internal fun fileForPath(rawPath: String): File? {
        // Empty segments from leading, trailing or doubled slashes are dropped, each segment is
        // percent-decoded, and injection-context segments are removed. For example
        // /app/injectionContext-x/a%20b.css becomes [app, a b.css].
        val segments = rawPath.split('/')
            .filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
            .filterNot { it.startsWith(INJECTION_CONTEXT_PREFIX) }
        // Checked after decoding, so an encoded %2E%2E or %2F cannot climb out of the folder.
        if (segments.any { it == ".." || it == "." || it.contains('/') }) return null
        return when (segments.firstOrNull()) {
            "mraid.js" -> mraidFile()
            "app" -> assetPackDir()?.let { File(it, segments.drop(1).joinToString("/")) }
            "article" -> articleFile(segments.drop(1))
            else -> null
        }
    }

    /**
     * Here segments start after "article": publisherId, then the content hash or "-", then the
     * file path, which needs at least one segment. A "-" hash matches the first article with that
     * publisher id, whatever its hash.
     */
    private fun articleFile(segments: List<String>): File? {
        if (segments.size < 3) return null
        val provider = articlesProvider ?: return null
        val publisherId = segments[0]
        val contentHash = segments[1].takeUnless { it == NewsArticleHttpUrlFactory.NO_CONTENT_HASH }
        val article = provider.articles.firstOrNull {
            it.publisherId == publisherId && (contentHash == null || it.contentHash == contentHash)
        } ?: return null
        val uuid = article.uuid()
        // Null when the provider has no asset folder for the article, which leads to the
        // networking fallback.
        val dir = provider.feedAssetDirForArticle(uuid)?.assetDirPathForArticle(uuid.toString()) ?: return null
        return File(dir, segments.drop(2).joinToString("/"))
    }

    /** Answers an article's page or file that no local file holds through [networking]; 404 otherwise. */
    private fun respondFromNetworking(output: OutputStream, path: String, withBody: Boolean) {
        val request = articleRequest(path)
        val articleNetworking = networking()
        if (request == null || articleNetworking == null) {
            respond(output, 404, "Not Found", "text/plain", null)
            return
        }
        val (publisherId, contentHash, filePath) = request
        // An empty path or index.html asks for the article's HTML document; any other path is one
        // of its assets.
        val result = if (filePath.isEmpty() || filePath == ARTICLE_PAGE) {
            articleNetworking.fetchArticleHtml(publisherId, contentHash)
        } else {
            articleNetworking.fetchArticleAsset(publisherId, contentHash, filePath)
        }
        // An upstream 404 stays 404, other HTTP errors become 502, download failures 504, and
        // content errors 404.
        when (result) {
            is NewsNetworkingResult.Ok -> {
                // The whole body is read into memory to get its Content-Length, so a HEAD request
                // still downloads it.
                val bytes = result.stream.use { it.readBytes() }
                respondBytes(output, 200, "OK", result.mimeType, bytes.takeIf { withBody }, bytes.size.toLong())
            }
            is NewsNetworkingResult.HttpError ->
                respond(output, if (result.statusCode == 404) 404 else 502, if (result.statusCode == 404) "Not Found" else "Bad Gateway", "text/plain", null)
            is NewsNetworkingResult.DownloadError -> respond(output, 504, "Gateway Timeout", "text/plain", null)
            NewsNetworkingResult.ContentError -> respond(output, 404, "Not Found", "text/plain", null)
        }
    }

    /** (publisher id, content hash, file path in the article) of an article path, or null. */
    internal fun articleRequest(rawPath: String): Triple<String, String?, String>? {
        val segments = rawPath.split('/')
            .filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
            .filterNot { it.startsWith(INJECTION_CONTEXT_PREFIX) }
        // Unlike articleFile, the indexes here count the leading "article" segment. So
        // /article/p1/-/img/a.jpg gives (p1, null, img/a.jpg), and /article/p1/h1 gives (p1, h1,
        // ""), which asks for the HTML.
        if (segments.firstOrNull() != "article" || segments.size < 3) return null
        if (segments.any { it == ".." || it == "." }) return null
        val contentHash = segments[2].takeUnless { it == NewsArticleHttpUrlFactory.NO_CONTENT_HASH }
        return Triple(segments[1], contentHash, segments.drop(3).joinToString("/"))
    }

    /**
     * Sends bodies held in memory; unlike respond, it writes the given length whatever the status.
     */
    private fun respondBytes(output: OutputStream, status: Int, reason: String, contentType: String, body: ByteArray?, length: Long) {
        val header = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: $length\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Connection: close\r\n\r\n"
        // The header text is ASCII, written as ISO-8859-1 bytes, one byte per character.
        output.write(header.toByteArray(Charsets.ISO_8859_1))
        body?.let { output.write(it) }
        output.flush()
    }

    /**
     * Content-Length is the given length only on 200 and 0 otherwise, so error replies carry no
     * body. A HEAD 200 sends the file's length with a null body.
     */
    private fun respond(output: OutputStream, status: Int, reason: String, contentType: String, body: File?, length: Long = 0) {
        val header = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${if (status == 200) length else 0}\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Connection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.ISO_8859_1))
        body?.inputStream()?.use { it.copyTo(output) }
        output.flush()
    }

    /**
     * Reads byte by byte up to LF and drops a trailing CR. Each byte becomes one char, so
     * non-ASCII bytes are not decoded as UTF-8. Returns null only at end of stream with nothing
     * read. A line longer than MAX_LINE throws IOException, which handle logs.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte == -1) return if (line.isEmpty()) null else line.toString()
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length > MAX_LINE) throw IOException("Request line too long")
            line.append(byte.toChar())
        }
    }

    /**
     * BACKLOG is the accept queue length passed to ServerSocket, MAX_LINE caps each request line,
     * and ARTICLE_PAGE is the file name that asks for an article's HTML.
     */
    private companion object {
        const val BACKLOG = 16
        const val MAX_LINE = 8192
        const val INJECTION_CONTEXT_PREFIX = "injectionContext-"
        const val ARTICLE_PAGE = "index.html"
    }
}
