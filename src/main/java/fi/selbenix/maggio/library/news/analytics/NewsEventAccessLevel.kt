package fi.selbenix.maggio.library.news.analytics

/**
 * How the user gets to read news, as analytics events report it ([analyticsValue]).
 */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    /** An entitlement that opens every article. */
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement"),

    /** The free articles of the paywall meter. */
    METERED("metered"),

    /** Only the free articles. */
    FREE("free"),
}
