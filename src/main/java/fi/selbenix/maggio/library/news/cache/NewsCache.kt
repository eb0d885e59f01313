package fi.selbenix.maggio.library.news.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * The offline news cache: article JSON and the files articles and feeds show, kept in a
 * [NewsCacheDatabase] so articles open without a network.
 */
class NewsCache(private val database: NewsCacheDatabase, private val clock: () -> Long = System::currentTimeMillis) {

    class CachedArticle(val publisherId: String, val contentHash: String, val data: ByteArray, val time: Long)

    class CachedAsset(val url: URL, val data: ByteArray, val mimeType: String?, val time: Long)

    private val mutex = Mutex()

    /** Opens (and if needed makes) the database. */
    fun create() {
        database.open()
    }

    suspend fun storeArticle(publisherId: String, contentHash: String, data: ByteArray) = access {
        database.putArticle(NewsCacheDatabase.ArticleRow(publisherId, contentHash, data, clock()))
    }

    suspend fun article(publisherId: String, contentHash: String?): CachedArticle? = access {
        database.article(publisherId, contentHash)?.let { CachedArticle(it.publisherId, it.contentHash, it.data, it.time) }
    }

    suspend fun storeAsset(url: URL, data: ByteArray, mimeType: String? = null) = access {
        database.putAsset(NewsCacheDatabase.AssetRow(url.toString(), data, mimeType, clock()))
    }

    suspend fun asset(url: URL): CachedAsset? = access {
        database.asset(url.toString())?.toCachedAsset()
    }

    /** The stored image at exactly [url], decoded, or null; reads the database on the calling thread. */
    fun imageWithoutWaiting(url: URL): Bitmap? =
        synchronized(database) { database.asset(url.toString()) }?.let { decode(it.data) }

    /**
     * The largest stored image of [url] apart from its query (a cached scaled size of the same
     * image), decoded, or null.
     */
    fun largestImageIgnoringQueryParameters(url: URL): Bitmap? =
        synchronized(database) { database.assetsIgnoringQuery(url.toString()) }
            .mapNotNull { decode(it.data) }
            .maxByOrNull { it.width.toLong() * it.height }

    /** Removes what was stored more than [maxAgeMillis] ago and shrinks the file; returns the rows removed. */
    suspend fun vacuum(maxAgeMillis: Long): Int = access {
        val removed = database.deleteOlderThan(clock() - maxAgeMillis)
        database.vacuum()
        removed
    }

    private suspend fun <T> access(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { synchronized(database) { block() } }
    }

    private fun NewsCacheDatabase.AssetRow.toCachedAsset() = CachedAsset(URL(url), data, mimeType, time)

    private fun decode(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
}
