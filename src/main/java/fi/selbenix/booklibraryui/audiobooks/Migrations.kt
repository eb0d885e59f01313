/*
 * Moves each album's cover image from the file the legacy store names by album guid to the file
 * the new store names from the album's cover image URL. After all albums are processed, it deletes
 * the legacy cover directory. Existing targets and failed renames are logged as warnings, not
 * thrown.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

class Migrations(private val legacyCoverImageStore: CoverImageStore,
                 private val legacyCoverImageDir: File,
                 private val coverImageStore: CoverImageStore) {

    fun migrateGuidCoverFilesToUrlHashCoverFiles(albums: List<Album>) {
        albums.forEach { album ->
            val guidCoverFile = legacyCoverImageStore.legacyCoverImageFile(album.guid)
            // Albums without a legacy file or without a cover URL are skipped.
            if (guidCoverFile.exists() && album.coverImageUrl != null) {
                val urlHashCoverFile = coverImageStore.coverImageFile(album.coverImageUrl)
                // An existing target is never overwritten; the guid file stays unmoved.
                if (urlHashCoverFile.exists()) {
                    Log.warn { "Target file for '${guidCoverFile}' already exists: '${urlHashCoverFile}'" }
                } else {
                    if (guidCoverFile.renameTo(urlHashCoverFile)) {
                        Log.debug { "Migrated cover image for album '${album.guid}' to file: '${urlHashCoverFile}'" }
                    } else {
                        Log.warn { "Could not move '${guidCoverFile}' to '${urlHashCoverFile}'" }
                    }
                }
            }
        }
        // Runs after the loop even if some renames failed or were skipped.
        Helpers.deleteDirectory(legacyCoverImageDir)
        Log.debug { "Migration completed." }
    }

}
