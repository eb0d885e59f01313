/*
 * Gson model of the privacy policy workflow. Without an external CMP config, a present prompt
 * makes createPrivacyPolicyConsent keep consent in preferences.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The app's privacy policy workflow.
 */
class PrivacyPolicyConfiguration {
    class PrivacyPolicyPrompt {
        @SerializedName("consent_ui_config")
        var consentUIConfig: PrivacyPolicyChangeConsentUIConfig? = null
    }

    @SerializedName("privacy_policy_prompt")
    var privacyPolicyPrompt: PrivacyPolicyPrompt? = null
}
