/*
 * An internal value pair of a free-full-article flag and entitlement strings, compared by value.
 */
package fi.selbenix.maggio.library.paywall

internal data class NewsFeedAccessConfig(
    val freeFullArticleAccess: Boolean,
    val accessEntitlements: List<String>
)
