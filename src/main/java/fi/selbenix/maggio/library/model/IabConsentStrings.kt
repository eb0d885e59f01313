package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * IabConsentStrings
 *
 * Holds the IAB consent string variants for the with-consent and the no-consent case.
 */
data class IabConsentStrings (
    @SerializedName(value = "iab_consent_string_with_consent")
    val iabConsentStringWithConsent: String,
    @SerializedName(value = "iab_consent_string_with_no_consent")
    val iabConsentStringWithNoConsent: String

)
