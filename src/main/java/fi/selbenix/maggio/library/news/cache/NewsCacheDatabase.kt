/*
 * Stores offline news articles and assets in two SQLite tables, reached through one connection
 * that is opened lazily. Every read and write calls open() first, which opens the file or
 * in-memory database and creates the tables and index on first use. A duplicate key replaces the
 * whole row. deleteOlderThan and vacuum trim both tables by the time a row was stored. Only open
 * and close are synchronized here; the other methods leave locking to their caller.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The SQLite store under [NewsCache]: articles by publisher id and content hash, and assets
 * (images, style sheets...) by URL, each with the time it was stored.
 */
class NewsCacheDatabase(private val location: Location) {

    sealed class Location {
        class DatabaseFile(val file: File) : Location()
        object InMemory : Location()
    }

    class ArticleRow(val publisherId: String, val contentHash: String, val data: ByteArray, val time: Long)
    class AssetRow(val url: String, val data: ByteArray, val mimeType: String?, val time: Long)

    /**
     * Null before the first open() and after close(); because close() clears it, the next call
     * opens the database again and re-runs the schema statements.
     */
    private var database: SQLiteDatabase? = null

    @Synchronized
    fun open(): SQLiteDatabase {
        // Reusing the open connection means the schema statements run once per opening, not on
        // every query.
        database?.let { return it }
        val opened = when (location) {
            is Location.DatabaseFile -> {
                // Creates any missing parent directories first, so opening a file in a new
                // directory does not fail.
                location.file.parentFile?.mkdirs()
                SQLiteDatabase.openOrCreateDatabase(location.file, null)
            }
            // A null path gives a database held in memory, which is lost when it is closed.
            Location.InMemory -> SQLiteDatabase.create(null)
        }
        // The two-column key lets several content hashes of one publisher id sit side by side; IF
        // NOT EXISTS makes reopening an existing file harmless.
        opened.execSQL(
            "CREATE TABLE IF NOT EXISTS articles (publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, " +
                "data BLOB NOT NULL, time INTEGER NOT NULL, PRIMARY KEY (publisher_id, content_hash))"
        )
        // url_without_query keeps the URL cut before '#' and '?', so the scaled variants of one
        // image share one value.
        opened.execSQL(
            "CREATE TABLE IF NOT EXISTS assets (url TEXT NOT NULL PRIMARY KEY, url_without_query TEXT NOT NULL, " +
                "data BLOB NOT NULL, mime_type TEXT, time INTEGER NOT NULL)"
        )
        // Serves the url_without_query lookup in assetsIgnoringQuery.
        opened.execSQL("CREATE INDEX IF NOT EXISTS assets_url_without_query ON assets (url_without_query)")
        database = opened
        return opened
    }

    fun putArticle(row: ArticleRow) {
        val values = ContentValues().apply {
            put("publisher_id", row.publisherId)
            put("content_hash", row.contentHash)
            put("data", row.data)
            put("time", row.time)
        }
        // REPLACE overwrites the row with the same publisher id and hash, and it also renews the
        // row's time, so deleteOlderThan keeps it longer.
        open().insertWithOnConflict("articles", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The article of that hash; without a hash, the newest stored version of the article. */
    fun article(publisherId: String, contentHash: String?): ArticleRow? {
        val cursor = if (contentHash != null) {
            open().rawQuery(
                "SELECT publisher_id, content_hash, data, time FROM articles WHERE publisher_id = ? AND content_hash = ?",
                arrayOf(publisherId, contentHash),
            )
        } else {
            // With no hash, the row with the largest time wins; when two rows have equal times,
            // SQLite makes the pick.
            open().rawQuery(
                "SELECT publisher_id, content_hash, data, time FROM articles WHERE publisher_id = ? ORDER BY time DESC LIMIT 1",
                arrayOf(publisherId),
            )
        }
        return cursor.use {
            // The getters read by position, so they must follow the SELECT's column order.
            if (it.moveToFirst()) ArticleRow(it.getString(0), it.getString(1), it.getBlob(2), it.getLong(3)) else null
        }
    }

    fun putAsset(row: AssetRow) {
        val values = ContentValues().apply {
            put("url", row.url)
            put("url_without_query", withoutQuery(row.url))
            put("data", row.data)
            put("mime_type", row.mimeType)
            put("time", row.time)
        }
        open().insertWithOnConflict("assets", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun asset(url: String): AssetRow? =
        open().rawQuery("SELECT url, data, mime_type, time FROM assets WHERE url = ?", arrayOf(url)).use {
            if (it.moveToFirst()) AssetRow(it.getString(0), it.getBlob(1), it.getString(2), it.getLong(3)) else null
        }

    /** Every stored asset whose URL is [url] apart from the query (e.g. other scaled sizes of one image). */
    fun assetsIgnoringQuery(url: String): List<AssetRow> =
        open().rawQuery(
            "SELECT url, data, mime_type, time FROM assets WHERE url_without_query = ?",
            arrayOf(withoutQuery(url)),
        ).use {
            val rows = mutableListOf<AssetRow>()
            // The cursor starts before the first row, so moveToNext reads each row once; when
            // nothing matches, the result is an empty list.
            while (it.moveToNext()) {
                rows.add(AssetRow(it.getString(0), it.getBlob(1), it.getString(2), it.getLong(3)))
            }
            rows
        }

    /** Deletes what was stored before [time] (milliseconds); returns the number of rows deleted. */
    fun deleteOlderThan(time: Long): Int {
        val db = open()
        val arguments = arrayOf(time.toString())
        // Both tables use the same cutoff, and the result is their sum: 3 articles and 10 assets
        // give 13.
        return db.delete("articles", "time < ?", arguments) + db.delete("assets", "time < ?", arguments)
    }

    /** Gives the space of deleted rows back to the file system. */
    fun vacuum() {
        // SQLite rewrites the whole file, so this can take long on a large cache.
        open().execSQL("VACUUM")
    }

    /**
     * After this call, the next database access reopens the connection.
     */
    @Synchronized
    fun close() {
        database?.close()
        database = null
    }

    /**
     * Cuts at '#' first and then at '?', so a fragment is dropped even when there is no query.
     */
    private fun withoutQuery(url: String): String = url.substringBefore('#').substringBefore('?')
}
