package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An alert the app configuration asks the app to show: its texts, how often to show it ("always"
 * or "once", keyed by the identifier) and its buttons. Read by Gson and by kotlinx.serialization,
 * so each field carries both names.
 */
@Serializable
data class AlertDescription(
    @SerialName("identifier") @SerializedName("identifier") val identifier: String? = null,
    @SerialName("title") @SerializedName("title") val title: String? = null,
    @SerialName("message") @SerializedName("message") val message: String? = null,
    @SerialName("nag_type") @SerializedName("nag_type") val nagType: String? = null,
    @SerialName("buttons") @SerializedName("buttons") val buttons: List<Button>? = null,
) {
    @Serializable
    data class Button(
        @SerialName("title") @SerializedName("title") val title: String? = null,
        @SerialName("actionURL") @SerializedName("actionURL") val actionUrl: String? = null,
    )
}
