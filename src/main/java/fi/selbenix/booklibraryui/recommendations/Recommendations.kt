package fi.selbenix.booklibraryui.recommendations

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import fi.selbenix.common.networking.EtagDownload

/** One titled group of recommended items, as the recommendations server answers it. */
data class Recommendations(
    @SerializedName("title") val title: String,
    @SerializedName("recommendations") val recommendations: List<Guid>
)

/** The answer to one recommendations request: its groups, the etag that came with it and how the download went. */
data class RecommendationsResult(
    val recommendations: List<Recommendations>,
    val etag: String?,
    val etagResult: EtagDownload.Result
)
