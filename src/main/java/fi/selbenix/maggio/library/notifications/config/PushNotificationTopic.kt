/*
 * Describes one push notification topic that either Gson or kotlinx.serialization can decode from
 * the same snake_case JSON keys.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationTopic(
    @SerializedName("id")
    @SerialName("id")
    val id: String,

    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    private val _autoEnable: Boolean? = false,

    @SerializedName("name")
    @SerialName("name")
    val name: String? = null,

    @SerializedName("description")
    @SerialName("description")
    val description: String? = null
) {
    /**
     * An explicit JSON null for auto_enable is accepted by the nullable field and read here as
     * false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
