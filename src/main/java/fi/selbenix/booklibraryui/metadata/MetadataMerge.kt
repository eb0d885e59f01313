package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.Log

/**
 * Merges metadata list in such way that any book metadata that links to edition, audiobook, or epaper is replaced with a combined metadata,
 * and linked audiobook, epaper or edition is then removed from the original metadata list unless another combined metadata requests it.
 */
internal fun mergeMetadataToList(metadatasToMerge: Collection<Metadata>, metadataSource: Map<Guid, Metadata> = metadatasToMerge.associateBy(Metadata::guid)): List<Metadata> {
    val combinedMetadataList = mutableListOf<Metadata>()
    val usedMetadatas = mutableMapOf<Guid, Metadata>()

    for (metadata in metadatasToMerge) {
        // Skip items already claimed by an earlier combined entry, so input order decides which
        // item claims a linked format.
        if (usedMetadatas[metadata.guid] != null) continue
        // Non-book items and books without other formats pass through unchanged.
        if ((metadata as? BookMetadata)?.hasOtherFormats != true) {
            combinedMetadataList.add(metadata)
            continue
        }
        if (!(metadata as BookMetadata).hasOtherFormats) {
            Log.warn { "Unhandled metadata: $metadata" }
            continue
        }
        // An item whose otherFormats is null is dropped from the result.
        val otherFormats = metadata.otherFormats ?: continue

        // The item itself serves as the audiobook if it has audio; otherwise the linked id is
        // looked up, and an id missing from metadataSource gives null.
        val audiobookMetadata = if (metadata.hasAudio) metadata else otherFormats.audiobookId?.let(metadataSource::get)
        if (audiobookMetadata != null) {
            usedMetadatas[audiobookMetadata.guid] = audiobookMetadata
        }

        val epubMetadata = if (metadata.hasEpub) metadata else otherFormats.epubId?.let(metadataSource::get)
        if (epubMetadata != null) {
            usedMetadatas[epubMetadata.guid] = epubMetadata
        }

        val editionMetadata = (if (metadata.hasEdition) metadata else otherFormats.epaperId?.let(metadataSource::get))?.apply {
            usedMetadatas[guid] = this
        }

        // The epub is preferred over the edition as the readable counterpart
        val readableMetadata = epubMetadata ?: editionMetadata

        // If either half is missing, the item itself is added, and the halves found stay marked as used.
        // Both halves must be BookMetadata or the casts throw.
        if (audiobookMetadata != null && readableMetadata != null) {
            combinedMetadataList.add(
                CombinedBookMetadata(
                    audiobookMetadata as BookMetadata,
                    readableMetadata as BookMetadata
                )
            )
        } else {
            combinedMetadataList.add(metadata)
        }
    }
    return combinedMetadataList
}
