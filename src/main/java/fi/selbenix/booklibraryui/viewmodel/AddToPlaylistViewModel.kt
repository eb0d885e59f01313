/*
 * Builds the rows of the add-to-playlist page from the user's playlists. create puts a "new
 * playlist" row, titled from a string resource, before one row per playlist in the order given.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

/** The rows of the add-to-playlist page: "new playlist" first, then the user's playlists. */
data class AddToPlaylistViewModel(val items: List<Item>, val state: State) {
    /**
     * The page gets WAITING or NONE exactly as passed in; create does not work it out.
     */
    enum class State {
        NONE,
        WAITING
    }

    sealed class Item {
        abstract val title: String

        data class NewPlaylist(override val title: String) : Item()

        data class ExistingPlaylist(val guid: Guid, override val title: String, val coverInfo: CoverInfo) : Item()
    }

    companion object {
        fun create(
            context: Context,
            playlists: List<PlaylistResponse>,
            coverInfoProvider: CoverInfoProvider,
            state: State
        ): AddToPlaylistViewModel {
            // The new-playlist row is always at index 0, so playlist rows start at index 1. With
            // no playlists the list holds just that row.
            val items = listOf<Item>(Item.NewPlaylist(context.getString(R.string.booklibraryui_default_playlist_title))) +
                playlists.map { playlist ->
                    // A playlist shows the cover of its first track.
                    val cover = playlist.tracks.firstOrNull()?.let { coverInfoProvider.coverInfoForTrack(it) } ?: CoverInfo.empty
                    Item.ExistingPlaylist(playlist.guid, playlist.title, cover)
                }
            return AddToPlaylistViewModel(items, state)
        }
    }
}
