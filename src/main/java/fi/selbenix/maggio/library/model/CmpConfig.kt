package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The external consent management platform's configuration.
 */
class CmpConfig {
    @SerializedName("ui_config")
    var uiConfig: PrivacyPolicyChangeConsentUIConfig? = null
}
