/*
 * Holds the list of playlists parsed from the all-playlists response.
 */
package fi.selbenix.booklibraryui.playlists

data class PlaylistsResponse(
    val playlists: List<PlaylistResponse>,
)
