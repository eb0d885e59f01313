/*
 * A download is either not downloaded, downloaded, or downloading with a progress value.
 */
package fi.selbenix.booklibraryui.viewmodel

public sealed class DownloadState {
    public data class Downloading(val progress: Int) : DownloadState()
    public object NotDownloaded : DownloadState()
    public object Downloaded : DownloadState()
}
