/*
 * Receives the full set of accepted keys on each consent change.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyConsentChanged(acceptedKeys: Set<String>)
}
