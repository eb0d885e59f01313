package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.common.Guid

/** Something with audio tracks: book metadata or download info. */
interface AudioInfo {
    val audio: AudioItems?
    val kindString: String?

    val audioItems: List<AudioItem>?
        get() = audio?.items

    val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    fun audioItem(guid: Guid): AudioItem? = audioItems?.firstOrNull { it.guid == guid }

    /** The kind the track store keeps the audio under: albums and playlists are music. */
    val trackStoreKind: Kind
        get() = when (kind) {
            MediaKind.BOOK -> Kind.AUDIOBOOK
            MediaKind.ALBUM, MediaKind.PLAYLIST -> Kind.MUSIC
            MediaKind.PODCAST -> Kind.PODCAST
        }
}
