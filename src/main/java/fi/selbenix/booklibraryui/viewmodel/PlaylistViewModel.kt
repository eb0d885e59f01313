/*
 * Builds the playlist page from a PlaylistResponse. create maps each track guid to a Track row,
 * using the content provider for title and album, the cover provider for art and the player for
 * the playing flag, and puts a Header row first. Because of that header, each row's position is
 * one past its track's position, and playlistIndexForViewModelIndex maps it back. State carries
 * editing mode and a waiting flag into every row.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistDownloadState
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

/** One row of the playlist page: the header with the playlist's title and buttons, or a track. */
sealed class PlaylistViewModelItem {
    enum class Type {
        HEADER,
        TRACK
    }

    abstract val type: Type

    data class Header(
        val title: String,
        val coverInfo: CoverInfo,
        val trackCount: Int,
        val isEditing: Boolean,
        val isWaiting: Boolean,
        val downloadState: PlaylistDownloadState?
    ) : PlaylistViewModelItem() {
        override val type: Type get() = Type.HEADER
    }

    /**
     * index is the track's position in playlist.tracks, not the row's position in items.
     */
    data class Track(
        val index: Int,
        val guid: Guid,
        val albumGuid: Guid,
        val title: String,
        val artist: String?,
        val coverInfo: CoverInfo,
        val isPlaying: Boolean,
        val isEditing: Boolean
    ) : PlaylistViewModelItem() {
        override val type: Type get() = Type.TRACK
    }
}

/** The playlist page: the header row, then one row per track in the playlist's order. */
data class PlaylistViewModel(
    val title: String,
    val state: State,
    val items: List<PlaylistViewModelItem>
) {
    sealed class State {
        abstract val isWaiting: Boolean

        /**
         * Changes only the waiting flag and keeps None or Editing, so callers can toggle waiting
         * without knowing the mode.
         */
        abstract fun copyState(isWaiting: Boolean): State

        data class None(override val isWaiting: Boolean) : State() {
            override fun copyState(isWaiting: Boolean): State = None(isWaiting)
        }

        data class Editing(override val isWaiting: Boolean) : State() {
            override fun copyState(isWaiting: Boolean): State = Editing(isWaiting)
        }
    }

    /** The index in the playlist's tracks of the row at [index], or -1 for a row that is no track. */
    fun playlistIndexForViewModelIndex(index: Int): Int =
        (items.getOrNull(index) as? PlaylistViewModelItem.Track)?.index ?: -1

    companion object {
        internal fun create(
            playlist: PlaylistResponse,
            appContentProvider: AppContentProvider,
            coverInfoProvider: CoverInfoProvider,
            player: AudiobookPlayer?,
            downloadState: PlaylistDownloadState?,
            state: State
        ): PlaylistViewModel {
            val title = playlist.title
            val editing = state is State.Editing
            // Only a guid that is playing right now counts. A paused player gives null, so no row
            // is marked as playing.
            val playingGuid = player?.takeIf { it.isPlaying }?.currentTocEntry?.guid
            // A track that albumTrack doesn't find still gets a row, with an empty title.
            val tracks = playlist.tracks.mapIndexed { index, guid ->
                val track = appContentProvider.albumTrack(guid)
                PlaylistViewModelItem.Track(
                    index = index,
                    guid = guid,
                    // A track of no known album points at itself, which opens no album.
                    albumGuid = track?.albumGuid ?: guid,
                    title = track?.audioItem?.title.orEmpty(),
                    artist = track?.audioItem?.author ?: track?.albumGuid?.let { appContentProvider.albumMetadata(it)?.authorOrArtist },
                    coverInfo = coverInfoProvider.coverInfoForTrack(guid),
                    isPlaying = guid == playingGuid,
                    isEditing = editing
                )
            }
            // The header uses the first track's cover, or CoverInfo.empty for an empty playlist.
            // trackCount counts every row built, including tracks with no known album.
            val header = PlaylistViewModelItem.Header(
                title = title,
                coverInfo = playlist.tracks.firstOrNull()?.let { coverInfoProvider.coverInfoForTrack(it) } ?: CoverInfo.empty,
                trackCount = tracks.size,
                isEditing = editing,
                isWaiting = state.isWaiting,
                downloadState = downloadState
            )
            // For example, three tracks give four rows. Row 0 is the header (playlist index -1),
            // and row 2 maps to track index 1.
            return PlaylistViewModel(title, state, listOf(header) + tracks)
        }
    }
}
