/*
 * Keeps one process-wide MultiEntitlementsProvider. configure must run before
 * multiEntitlementsProvider is read, or the read throws, and each call to configure builds a fresh
 * instance.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

object MultiEntitlementsProviderHolder {
    private var _multiEntitlementsProvider: MultiEntitlementsProvider? = null

    fun configure(providers: List<IssueAccessInformationProvider>) {
        _multiEntitlementsProvider = MultiEntitlementsProvider(providers)
    }

    fun isConfigured() = _multiEntitlementsProvider != null

    val multiEntitlementsProvider
        get() = _multiEntitlementsProvider ?: throw Exception("class not configured")
}
