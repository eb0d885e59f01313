package fi.selbenix.booklibraryui.playlists

/** What asking for a playlist's download did. */
enum class DownloadStartResult {
    Started,
    Stopped,
    Downloaded,
    AudiobookNotFoundError,
}

/** A playlist's audio on disk, and its loading progress while it downloads. */
data class PlaylistDownloadState(
    val diskState: fi.selbenix.booklibraryui.audiobooks.Audiobook.DiskState,
    val loadingState: fi.selbenix.booklibraryui.audiobooks.Audiobook.LoadingState?,
)
