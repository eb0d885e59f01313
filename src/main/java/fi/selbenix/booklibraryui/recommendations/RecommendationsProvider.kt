package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.rxjava.Single

/**
 * The recommendation servers of the app config: the customer (personal) one is asked first, the
 * product one when there is no customer server.
 */
class RecommendationsProvider(
    private val customerRecommendations: RecommendationsNetworking?,
    private val productRecommendations: RecommendationsNetworking?
) {
    fun recommendations(requests: RecommendationsRequests, etag: String?): Single<RecommendationsResult> {
        val networking = customerRecommendations ?: productRecommendations
            ?: return Single.error(IllegalStateException("No recommendations server"))
        return networking.fetch(requests, etag)
    }
}
