/*
 * Stores playlists as JSON files, one per playlist guid, in a single directory, and reads them
 * back into a map keyed by guid. Each public method wraps its input in a Single, does the file
 * work after switching to the background scheduler, then delivers the result on the main
 * scheduler. Every write goes through savePlaylist, and read and both saves return their playlists
 * through mapPlaylistsByGuid.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateDeserializerFactory
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.io.File
import java.util.Date

class PlaylistsDiskStore(
    private val playlistsDirectory: File,
    gson: Gson,
    private val mainScheduler: Scheduler,
    subscribeScheduler: Scheduler
) {
    private val backgroundScheduler: Scheduler = subscribeScheduler
    /**
     * Builds a new Gson from the injected one, so these Date adapters affect only the playlist
     * files written and read here.
     */
    private val gson = gson.newBuilder()
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
            .create()

    fun save(playlist: PlaylistResponse): Single<PlaylistResponse> {
        return Single.just(playlist)
                .observeOn(backgroundScheduler)
                .map {
                    // A failed write makes the Single emit an error instead of the playlist.
                    if (!savePlaylist(it)) {
                        throw Exception("could not save playlist")
                    }
                    it
                }
                .observeOn(mainScheduler)
    }

    fun save(playlists: PlaylistsResponse): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlists)
                .observeOn(backgroundScheduler)
                .map { playlistResponse ->
                    val actualPlaylists = playlistResponse.playlists
                    for (playlist: PlaylistResponse in actualPlaylists) {
                        // Stops at the first failed write, so later playlists are not attempted.
                        // The Single still succeeds with every input playlist mapped, so callers
                        // cannot tell from the result which ones were stored.
                        if (!savePlaylist(playlist)) {
                            Log.warn { "Errors saving playlists" }
                            return@map mapPlaylistsByGuid(actualPlaylists)
                        }
                    }

                    Log.debug { "Playlists saved successfully" }
                    mapPlaylistsByGuid(actualPlaylists)
                }
                .observeOn(mainScheduler)
    }

    fun clear(): Single<Boolean> {
        return Single.just(playlistsDirectory)
                .observeOn(backgroundScheduler)
                .map { Helpers.deleteDirectory(it) }
                .observeOn(mainScheduler)
    }

    fun delete(playlistId: Guid): Single<Boolean> {
        return Single.just(playlistId)
                .observeOn(backgroundScheduler)
                .map { playlistFile(playlistId).delete() }
                .observeOn(mainScheduler)
    }

    fun read(): Single<Map<Guid, PlaylistResponse>> {
        return Single.just(playlistsDirectory)
                .observeOn(backgroundScheduler)
                .map { dir ->
                    val files = dir.listFiles() ?: emptyArray()
                    files
                            .map {
                                // A file that fails to load or parse is logged and skipped, so one
                                // bad file does not fail the whole read. filterNotNull also drops
                                // null parse results.
                                try {
                                    gson.fromJson<PlaylistResponse>(
                                            Helpers.loadStringFromDisk(it),
                                            PlaylistResponse::class.java
                                    )
                                } catch (e: Throwable) {
                                    Log.warn(e)
                                    null
                                }
                            }
                            .filterNotNull()
                            .run(::mapPlaylistsByGuid)
                }
                .observeOn(mainScheduler)
    }

    /**
     * associateBy keeps the last entry for a repeated guid. For example, two playlists with guid A
     * give one A entry holding the later playlist.
     */
    private fun mapPlaylistsByGuid(playlists: List<PlaylistResponse>): Map<Guid, PlaylistResponse> =
            playlists.associateBy { it.guid }

    /**
     * The file name is the guid's string form plus .json, so saving the same guid again overwrites
     * its file.
     */
    private fun playlistFile(guid: Guid) = File(playlistsDirectory, "$guid.json")

    private fun savePlaylist(playlist: PlaylistResponse): Boolean {
        // If the directory cannot be created, the save stops before any serialization.
        if (!playlistsDirectory.exists()) {
            if (!playlistsDirectory.mkdirs()) {
                Log.error { "Could not create playlists dir" }
                return false
            }
        }
        val valuesJson = gson.toJson(playlist)
        return Helpers.saveStringToDisk(playlistFile(playlist.guid), valuesJson)
    }

}
