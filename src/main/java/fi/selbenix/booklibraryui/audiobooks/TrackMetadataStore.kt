/*
 * Stores track and album metadata as one JSON file per item, named by its Guid, in two separate
 * directories. The save and delete calls pass their work to the background executor and return at
 * once. load runs on the calling thread, which must not be the main thread, and reads both
 * directories back into a TrackLibraryMetadata. Items are wrapped in TrackMetadata or
 * AlbumMetadata before encoding, and load decodes the same wrapper types.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json

class TrackMetadataStore(
    private val trackMetadataContentsDirectory: File,
    private val albumMetadataContentsDirectory: File,
    private val backgroundExecutor: Executor,
    private val jsonSerialization: Json,
) {
    /**
     * Encodes each track on the executor. A track whose Guid was saved before writes to the same
     * file name, since the name depends only on the Guid.
     */
    fun save(tracks: List<Track>) {
        backgroundExecutor.execute {
            tracks.forEach { track ->
                val metadata = TrackMetadata(track)
                val metadataString = jsonSerialization.encodeToString(TrackMetadata.serializer(), metadata)
                Helpers.saveStringToDisk(trackMetadataFile(track.guid), metadataString)
            }
        }
    }

    fun save(album: Album) {
        backgroundExecutor.execute {
            val metadata = AlbumMetadata(album)
            val metadataString = jsonSerialization.encodeToString(AlbumMetadata.serializer(), metadata)
            Helpers.saveStringToDisk(albumMetadataFile(album.guid), metadataString)
        }
    }

    private fun albumMetadataFile(guid: Guid): File {
        return File(albumMetadataContentsDirectory, "$guid.json")
    }

    private fun trackMetadataFile(guid: Guid): File {
        return File(trackMetadataContentsDirectory, "$guid.json")
    }

    /**
     * A failed delete, including a file that does not exist, is only logged.
     */
    fun deleteAlbum(albumGuid: Guid) {
        backgroundExecutor.execute {
            val file = albumMetadataFile(albumGuid)
            if (!file.delete()) Log.warn { "Could not delete: $file" }
        }
    }

    fun deleteTracks(trackGuids: List<Guid>) {
        backgroundExecutor.execute {
            trackGuids.forEach { guid ->
                val file = trackMetadataFile(guid)
                if (!file.delete()) Log.warn { "Could not delete: $file" }
            }
        }
    }

    fun load(): TrackLibraryMetadata {
        Assertions.assertNotMainThread()

        // Creates the directories on load so that later saves have somewhere to write. A failure
        // is only logged, and loading continues; listFiles then returns null, which falls back to
        // an empty array.
        if (!trackMetadataContentsDirectory.exists()) {
            if (!trackMetadataContentsDirectory.mkdirs()) {
                Log.warn { "Could not create track metadata dir." }
            }
        }

        if (!albumMetadataContentsDirectory.exists()) {
            if (!albumMetadataContentsDirectory.mkdirs()) {
                Log.warn { "Could not create track metadata dir." }
            }
        }

        // Keys come from the decoded track's Guid, not from the file name, so if two files decode
        // to the same Guid, the one listed later wins. A file that cannot be read or decoded is
        // logged and skipped, so one bad file does not stop the load; a null string from disk also
        // ends up here, because the !! throws.
        val trackMetadatas = buildMap<Guid, Track> {
            val files = trackMetadataContentsDirectory.listFiles() ?: arrayOf()
            for (file in files) {
                try {
                    val metadataStr = Helpers.loadStringFromDisk(file)!!
                    val metadata = jsonSerialization.decodeFromString(TrackMetadata.serializer(), metadataStr)
                    put(metadata.track.guid, metadata.track)
                } catch (e: Exception) {
                    Log.warn(e)
                    continue
                }
            }
        }

        val albumMetadatas = buildMap<Guid, Album> {
            val files = albumMetadataContentsDirectory.listFiles() ?: arrayOf()
            for (file in files) {
                try {
                    val metadataStr = Helpers.loadStringFromDisk(file)!!
                    val metadata = jsonSerialization.decodeFromString(AlbumMetadata.serializer(), metadataStr)
                    put(metadata.album.guid, metadata.album)
                } catch (e: Exception) {
                    Log.warn(e)
                    continue
                }
            }
        }

        return TrackLibraryMetadata(trackMetadatas, albumMetadatas)
    }
}
