package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * The news paywall meter of the app config's paywall section: how many metered articles a user
 * may read free in each period, and the meter's texts.
 */
data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_per_period")
    val freeArticlesPerPeriod: Long = 0,
    /** "day", "week" or "month" (the default): a period starts at the start of each, in local time. */
    @SerializedName("period")
    val period: String? = null,
    /** When not empty, the meter is for users holding one of these entitlements only. */
    @SerializedName("required_entitlements")
    val requiredEntitlements: List<String> = emptyList(),
    @SerializedName("show_full_paywall_when_all_articles_used")
    val showFullPaywallWhenAllArticlesUsed: Boolean = false,
    /** The meter's text; "{remaining}" and "{total}" are replaced by the counts. */
    @SerializedName("remaining_free_articles_text")
    val remainingFreeArticlesText: String? = null,
    @SerializedName("get_access_text")
    val getAccessText: String? = null,
)
