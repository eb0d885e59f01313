package fi.selbenix.common.privacypolicy

/**
 * Shows the privacy policy (consent) page when the policy asks the user for consent.
 */
interface PrivacyPolicyPresenterInterface {
    /** Shows the page if needed, then calls [callback] (at once when there is nothing to show). */
    fun presentPrivacyPolicyIfNeeded(callback: () -> Unit)
}
