package fi.selbenix.booklibraryui.feed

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
}
