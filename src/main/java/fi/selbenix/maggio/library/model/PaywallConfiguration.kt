package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

/**
 * The app config's "paywall": the news paywall meter and the in-app products on sale.
 */
class PaywallConfiguration {
    @SerializedName("news_paywall_meter")
    var newsPaywallMeterConfig: NewsPaywallMeterConfig? = null

    @SerializedName("iap_products")
    var iapProducts: IapProducts? = null

    @SerializedName("paywall_display_configuration")
    var paywallDisplayConfiguration: PaywallDisplayConfiguration? = null
}
