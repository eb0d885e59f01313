package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** How the paywall shows itself (the app config's paywall "paywall_display_configuration"). */
class PaywallDisplayConfiguration(
    @SerializedName("no_news_access_paywall_configuration")
    val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration? = null,
)
