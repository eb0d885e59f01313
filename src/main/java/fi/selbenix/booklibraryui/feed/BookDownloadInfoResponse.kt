package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

/** The download info service's answer: {"download_info": {...}}. */
class BookDownloadInfoResponse(
    @SerializedName("download_info") val downloadInfo: DownloadInfo,
)
