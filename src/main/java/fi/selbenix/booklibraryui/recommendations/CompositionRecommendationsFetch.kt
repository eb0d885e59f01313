package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.rxjava.Single

/** Fetches the recommendations of the composition members that ask for them. */
class CompositionRecommendationsFetch(private val provider: RecommendationsProvider) {

    /** Thrown (as the Single's error) when no member has recommendation requests. */
    class NoRequestsException : Exception("No recommendations requests")

    /**
     * One result per member with recommendation requests; [etags] are the etags of earlier
     * answers, by member. Fails with [NoRequestsException] when no member has requests.
     */
    fun fetchRecommendations(
        members: List<CompositionMember>,
        etags: Map<CompositionMember, String> = emptyMap()
    ): Single<Map<CompositionMember, RecommendationsResult>> {
        val requested = members.filter { it.hasRecommendations && it.recommendations != null }
        if (requested.isEmpty()) {
            return Single.error(NoRequestsException())
        }
        val fetches = requested.map { member ->
            provider.recommendations(member.recommendations!!, etags[member]).map { member to it }
        }
        return Single.zip(fetches) { results ->
            results.associate {
                @Suppress("UNCHECKED_CAST")
                it as Pair<CompositionMember, RecommendationsResult>
            }
        }
    }
}
