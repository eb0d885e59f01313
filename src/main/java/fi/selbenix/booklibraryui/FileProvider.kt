/*
 * Builds the paths of the library's stored data under filesDir/richie-booklibraryui, giving each
 * kind of data its own subdirectory. Some kinds keep two files side by side there: items and
 * events of read books and of the reading list, local and server state of positions, and all and
 * user ratings. Only directories are created; the files themselves are left to the callers.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import java.io.File

/** Where the book library keeps its files, under the app's files directory. */
object FileProvider {
    private const val ROOT = "richie-booklibraryui"

    /**
     * Creates the directory and any missing parents on every call, so a caller can write under the
     * returned path at once; mkdirs just returns false when the directory already exists.
     */
    private fun dir(filesDir: File, name: String): File = File(File(filesDir, ROOT), name).also { it.mkdirs() }

    fun localItemDirectory(context: Context, filesDir: File): File = dir(filesDir, "local-items")

    fun compositionDirectory(context: Context, filesDir: File): File = dir(filesDir, "compositions")

    fun playlistsDirectory(context: Context, filesDir: File): File = dir(filesDir, "playlists")

    /**
     * Example: filesDir /data/files gives /data/files/richie-booklibraryui/positions/state.json,
     * and the file may not exist yet.
     */
    fun readingPositionStateFile(context: Context, filesDir: File): File = File(dir(filesDir, "positions"), "state.json")

    fun readingPositionServerStateFile(context: Context, filesDir: File): File = File(dir(filesDir, "positions"), "server-state.json")

    fun readBooksListItemsFile(context: Context, filesDir: File): File = File(dir(filesDir, "read-books"), "items.json")

    fun readBooksListEventsFile(context: Context, filesDir: File): File = File(dir(filesDir, "read-books"), "events.json")

    fun readingListItemsFile(context: Context, filesDir: File): File = File(dir(filesDir, "reading-list"), "items.json")

    fun ratingsFeedFile(context: Context, filesDir: File): File = File(dir(filesDir, "ratings"), "ratings.json")

    fun userRatingsFeedFile(context: Context, filesDir: File): File = File(dir(filesDir, "ratings"), "user-ratings.json")

    /** The file of listening positions in the audiobooks directory. */
    fun playingPositionsFile(audiobooksDirectory: File): File = File(audiobooksDirectory.also { it.mkdirs() }, "playing-positions.json")

    fun readingListEventsFile(context: Context, filesDir: File): File = File(dir(filesDir, "reading-list"), "events.json")
}
