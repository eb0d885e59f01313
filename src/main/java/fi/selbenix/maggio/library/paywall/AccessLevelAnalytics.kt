package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel

/**
 * The user's news access level for analytics: an all-access entitlement, the paywall meter's free
 * articles, or only the free articles; and where an all-access entitlement came from.
 */
class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val newsPaywall: NewsPaywall?,
    disposeBag: fi.selbenix.rxjava.disposables.CompositeDisposable,
) {
    /** Where the user's all-access entitlement came from. */
    enum class AllAccessSource(val analyticsValue: String) {
        /** Granted for the user's store purchases. */
        IN_APP_PURCHASE("in_app_purchase"),

        /** Granted to the user's account (the signed-in user's token). */
        ACCOUNT("account"),
    }

    private var allAccessSource = AllAccessSource.ACCOUNT

    init {
        entitlementsProvider.entitlementsUpdate.subscribeBy { update ->
            if (update is EntitlementsUpdate.Success) {
                allAccessSource = if (entitlementsProvider.entitlementsFromPurchases) {
                    AllAccessSource.IN_APP_PURCHASE
                } else {
                    AllAccessSource.ACCOUNT
                }
            }
        }.disposeIn(disposeBag)
    }

    fun accessLevel(): NewsEventAccessLevel = when {
        entitlementsProvider.hasAccessToEverything -> NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
        (newsPaywall?.numberOfFreeArticlesForPeriod ?: 0) > 0 -> NewsEventAccessLevel.METERED
        else -> NewsEventAccessLevel.FREE
    }

    fun allAccessEventSource(): AllAccessSource = allAccessSource
}
