package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/** A book (or album, playlist, podcast) as the host sees it in the library's callbacks. */
data class Book(
    val guid: Guid,
    val title: String,
    val author: String,
    val hasEpub: Boolean,
    val hasAudio: Boolean,
    val kind: MediaKind,
) {
    companion object {
        fun fromMetadata(metadata: Metadata): Book =
            Book(metadata.guid, metadata.title, metadata.authorOrArtist ?: "", metadata.hasEpub, metadata.hasAudio, metadata.kind)
    }
}
