package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid
import kotlinx.serialization.Serializable

// Playback availability of an item: either one state for the whole item (`Full`) or a separate state for each track
// (`PerTrack`). The sealed class hierarchy keeps the two cases apart, so a renamed property cannot silently turn one
// case into the other.
@Serializable
sealed class PlaybackMetadata : java.io.Serializable {
    @Serializable data class Full(val isFreelyAvailable: Boolean) : PlaybackMetadata()
    @Serializable data class PerTrack(val tracks: Map<Guid, Track>) : PlaybackMetadata() {
        /**
         * Needs its own java.io.Serializable, since Java serialization of PerTrack also writes
         * these map values.
         */
        @Serializable data class Track(val isFreelyAvailable: Boolean) : java.io.Serializable
    }

    companion object {
        /**
         * A series gets one entry per episode guid; on duplicate guids associate keeps the last
         * episode, and no episodes yields an empty map. Other metadata covers the whole item.
         */
        fun from(metadata: Metadata): PlaybackMetadata = when (metadata) {
            is PodcastEpisode,
            is SharedBookMetadata,
            is PlaylistResponse,
            -> Full(isFreelyAvailable = metadata.isFreelyAvailable)

            is PodcastSeriesMetadata -> PerTrack(
                tracks = metadata.episodes.associate { it.guid to PerTrack.Track(isFreelyAvailable = it.isFreelyAvailable) },
            )

            else -> Full(isFreelyAvailable = metadata.isFreelyAvailable)
        }
    }
}
