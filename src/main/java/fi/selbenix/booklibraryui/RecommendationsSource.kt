package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.recommendations.Recommendations

/** Where related recommendations are read from: fetched again from the network, or the disk cache only. */
enum class RecommendationsSource {
    NETWORK,
    DISK
}

/** The recommendations of one request as they are kept on disk. */
internal data class CachedRecommendations(val recommendations: List<Recommendations>)
