package fi.selbenix.common.privacypolicy

/**
 * The user's privacy policy consent: the keys (purposes) the user has accepted. Listeners are told
 * when the accepted keys change.
 */
interface PrivacyPolicyConsentInterface {
    val acceptedKeys: Set<String>

    fun addListener(listener: PrivacyPolicyConsentListener)

    fun removeListener(listener: PrivacyPolicyConsentListener)
}
