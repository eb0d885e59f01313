/*
 * Builds the app's Picasso so that every image download goes through a given Cronet engine, and
 * keeps the LruCache it gave Picasso as its memory cache. configure makes the cache and the
 * downloader and builds Picasso from the application context. For each image, the downloader opens
 * its own connection, copies the request headers, reads the whole body into memory and returns it
 * as an OkHttp Response.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.Downloader
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.chromium.net.CronetEngine

/**
 * The app's Picasso, loading images over the shared Cronet engine, with its memory [cache].
 */
class PicassoProvider private constructor(
    val picasso: Picasso,
    val cache: LruCache,
) {
    /** Picasso's downloader over a Cronet engine's HttpURLConnection. */
    private class CronetDownloader(private val cronetEngine: CronetEngine) : Downloader {
        @Throws(IOException::class)
        override fun load(request: Request): Response {
            val connection = cronetEngine.openConnection(URL(request.url().toString())) as HttpURLConnection
            try {
                for (name in request.headers().names()) {
                    connection.setRequestProperty(name, request.header(name))
                }
                val code = connection.responseCode
                // HttpURLConnection gives the body of a 400-or-above response only through
                // errorStream, because inputStream throws there. errorStream may be null, and then
                // the body is empty.
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                // The body is read fully and its stream is closed here, because the connection is
                // dropped in finally before Picasso reads the Response.
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                val contentType = connection.contentType?.let { MediaType.parse(it) }
                return Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(connection.responseMessage ?: "")
                    .body(ResponseBody.create(contentType, bytes))
                    .build()
            } finally {
                // This runs on failure too, so a thrown read or a bad header does not leave the
                // connection open.
                connection.disconnect()
            }
        }

        /**
         * There is nothing to release here, because the engine is passed in and not owned by this
         * downloader.
         */
        override fun shutdown() {}
    }

    companion object {
        @JvmStatic
        fun configure(context: Context, cronetEngine: CronetEngine): PicassoProvider {
            val cache = LruCache(context)
            val picasso = Picasso.Builder(context.applicationContext)
                .downloader(CronetDownloader(cronetEngine))
                .memoryCache(cache)
                .build()
            return PicassoProvider(picasso, cache)
        }
    }
}
