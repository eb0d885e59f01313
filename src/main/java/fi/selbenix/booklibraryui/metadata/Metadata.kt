package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/** What lists and details show of any item: a book, an album, a podcast episode or series. */
interface Metadata {
    val guid: Guid
    val title: String
    val authorOrArtist: String?
    val description: String?
    val kind: MediaKind
    val coverUrl: URL?
    val coverWidth: Int
    val coverHeight: Int
    val publicationDate: Date?
    val audioDuration: Int?
    val hasEpub: Boolean
    val hasAudio: Boolean
    val hasAudiobook: Boolean
    val hasEdition: Boolean
    val isMusic: Boolean
    val isPodcast: Boolean
    val isFreelyAvailable: Boolean

    /** True when the item has a form that can be downloaded: an EPUB, audio or an edition. */
    val hasAnyDownloads: Boolean
        get() = hasEpub || hasAudio || hasEdition
}
