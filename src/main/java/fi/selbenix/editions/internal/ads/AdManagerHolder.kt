/*
 * Holds the ad manager for the whole process. configure stores it and invalidate clears it.
 * adManager() throws IllegalStateException while nothing is stored, so callers can check
 * isConfigured first.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

object AdManagerHolder {

    private var adManager: AdManager? = null

    private val adManagerInternal: AdManager
        get() {
            return adManager ?: throw IllegalStateException("Class not configured")
        }

    fun adManager(): AdManager {
        return adManagerInternal
    }

    fun configure(adManager: AdManager) {
        AdManagerHolder.adManager = adManager
    }

    fun isConfigured(): Boolean {
        return adManager != null
    }

    fun invalidate() {
        adManager = null
    }
}
