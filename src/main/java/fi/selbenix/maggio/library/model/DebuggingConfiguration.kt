package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * Global debugging configuration
 *
 * @property enableAppdataNetworkingAnalytics Enable networking analytics
 */
data class DebuggingConfiguration (
    @SerializedName(value = "appdata_networking_analytics")
    val enableAppdataNetworkingAnalytics: Boolean
)
