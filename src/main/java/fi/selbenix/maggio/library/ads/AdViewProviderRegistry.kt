package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * The ad providers by name, and the context (the library activity in front) in which their ad
 * views are made. Each new registry becomes [AdViewProviderRegistryHolder]'s.
 */
class AdViewProviderRegistry(
    val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
) {
    /** Makes an ad view for [adData] in a container of [widthDp] x [heightDp]; null if it can't. */
    fun interface AdViewProvider {
        fun createAdView(context: Context, adData: String, widthDp: Int, heightDp: Int): AdViewContainer?
    }

    private val providers = LinkedHashMap<String, AdViewProvider>()
    private var owner: Any? = null
    private var context: Context? = null

    init {
        AdViewProviderRegistryHolder.adViewProviderRegistry = this
    }

    @Synchronized
    fun register(name: String, provider: AdViewProvider) {
        providers[name] = provider
    }

    /**
     * Sets the context of [owner]; a null context clears it, but only if [owner] set the current
     * one (an activity being destroyed after a newer one started leaves the newer one's).
     */
    @Synchronized
    fun updateContext(owner: Any, context: Context?) {
        if (context != null) {
            this.owner = owner
            this.context = context
        } else if (this.owner === owner) {
            this.owner = null
            this.context = null
        }
    }

    fun createAdView(adProvider: String, adData: String, widthDp: Int, heightDp: Int): AdViewContainer? {
        val (provider, context) = synchronized(this) { providers[adProvider] to context }
        if (provider == null) {
            Log.warn("No ad provider named $adProvider")
            return null
        }
        return provider.createAdView(context ?: return null, adData, widthDp, heightDp)
    }

    companion object {
        /** The provider of the app's own ads SDK (slot ads by slot id). */
        const val SLOT_AD_PROVIDER = "slot"
    }
}

object AdViewProviderRegistryHolder {
    @Volatile
    var adViewProviderRegistry: AdViewProviderRegistry? = null
        internal set
}
