package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * When to offer an update of the app from the store: how many versions behind it must be for a
 * flexible or an immediate update.
 */
class InAppUpdateConfig {
    @SerializedName("enabled")
    var isEnabled: Boolean = false

    @SerializedName("immediate_update_threshold")
    var immediateUpdateThreshold: Int = 0

    @SerializedName("flexible_update_threshold")
    var flexibleUpdateThreshold: Int = 0
}
