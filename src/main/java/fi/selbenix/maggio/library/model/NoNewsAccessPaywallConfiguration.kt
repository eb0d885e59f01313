package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/** The texts of the alert shown when a news article can't be read; the defaults stand where null. */
class NoNewsAccessPaywallConfiguration(
    @SerializedName("title") val title: String? = null,
    @SerializedName("text") val text: String? = null,
)
