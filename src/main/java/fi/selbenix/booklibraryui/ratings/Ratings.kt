package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

/** The ratings summary of one item: how many rated it and their average (1..5). */
data class RatingsSummary(
    @SerializedName("count") val count: Int,
    @SerializedName("average") val average: Double,
)

/** The ratings feed: a summary for each rated item. */
data class RatingsSummariesResponse(
    @SerializedName("summaries") val summaries: Map<Guid, RatingsSummary>?,
)

/** The signed-in user's own ratings. */
data class UserRatingsResponse(
    @SerializedName("ratings") val ratings: Map<Guid, Int>?,
)

/** What is known of an item's ratings: the summary of all, and the user's own. */
data class Rating(val summary: RatingsSummary?, val userRating: Int?)
