package fi.selbenix.booklibraryui.playlists

/**
 * Top-level body of the all-playlists response, parsed with Gson.
 */
internal data class PlaylistsResponse(
    val playlists: List<PlaylistResponse>,
)
