package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway

/**
 * Gathers what article pages and their ads are told about the user and the article they show:
 * the user token, the privacy consent the user gave, the user's entitlements and the article's
 * identification.
 */
class NewsArticleAnalyticsDataAggregator(
    private val tokenGateway: TokenGateway,
    private val privacyPolicy: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?,
) {
    /** The values for the article [publisherId] / [contentHash]; absent values are left out. */
    fun articleData(publisherId: String?, contentHash: String?): Map<String, Any> {
        val data = mutableMapOf<String, Any>()
        tokenGateway.token?.let { data["userToken"] = it }
        privacyPolicy?.let { data["consentedPurposes"] = it.acceptedKeys.sorted() }
        entitlementsProvider?.let { data["entitlements"] = it.currentEntitlements }
        publisherId?.let { data["publisherId"] = it }
        contentHash?.let { data["contentHash"] = it }
        return data
    }
}
