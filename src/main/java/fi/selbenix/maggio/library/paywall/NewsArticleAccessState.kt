package fi.selbenix.maggio.library.paywall

/**
 * Where access to an article comes from.
 */
enum class NewsArticleAccessSource {
    Free,
    Meter,
    Entitlements,
}

/**
 * What the news paywall allows for an article.
 */
sealed class NewsArticleAccessState {
    object Unknown : NewsArticleAccessState()
    object NoAccess : NewsArticleAccessState()
    object MeteredPaywallFull : NewsArticleAccessState()
    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
    object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()
    object NeedsPremiumAccess : NewsArticleAccessState()
    object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
}
