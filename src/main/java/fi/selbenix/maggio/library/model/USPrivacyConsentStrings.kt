/*
 * Gson-mapped pair of US privacy consent strings, one for granted consent and one for withheld
 * consent.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class USPrivacyConsentStrings(
    @SerializedName("string_with_consent") val stringWithConsent: String,
    @SerializedName("string_with_no_consent") val stringWithNoConsent: String,
)
