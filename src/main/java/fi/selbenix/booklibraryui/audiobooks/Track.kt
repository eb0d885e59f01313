package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.Serializable

/** What kind of audio an album holds; stored with each track and album. */
@Serializable
enum class Kind {
    AUDIOBOOK,
    MUSIC,
    PODCAST,
}

/** One stored audio track. [duration] is in seconds; [albumGuids] are the albums that hold it. */
@Serializable
data class Track(
    val guid: Guid,
    val title: String?,
    val artist: String,
    val byteLength: Long,
    val duration: Int,
    val kind: Kind,
    val version: Int,
    @Serializable(with = UrlSerializer::class)
    val coverImageUrl: URL?,
    val albumGuids: Set<Guid>,
    val audioAsset: AudioAsset,
)

/** One stored album (an audiobook, a music album, a playlist or a podcast series). */
@Serializable
data class Album(
    val guid: Guid,
    val artist: String,
    val title: String,
    val kind: Kind,
    @Serializable(with = UrlSerializer::class)
    val coverImageUrl: URL?,
    val archiveVersion: Int,
    val trackGuids: List<Guid>,
)

/** The file form of a stored [Track]. */
@Serializable
data class TrackMetadata(val track: Track)

/** The file form of a stored [Album]. */
@Serializable
data class AlbumMetadata(val album: Album)

/** Everything the track store keeps, by guid. */
data class TrackLibraryMetadata(
    val tracks: Map<Guid, Track>,
    val albums: Map<Guid, Album>,
)

/** The metadata of one item that an audiobook is made of, before it becomes a [Track]. */
data class ItemMetadata(
    val title: String?,
    val artist: String?,
    val guid: Guid?,
    val coverImageUrl: URL?,
    val audioAsset: AudioAsset,
) {
    val byteLength: Long
        get() = audioAsset.byteLength

    /** Whole seconds, rounded. */
    val duration: Int
        get() = Math.round(audioAsset.duration).toInt()
}
