package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app config's "push_notifications_configuration", read both by Gson (the app config) and by
 * kotlinx.serialization (the books config). Registration and deregistration requests are posted to
 * [registrationUrl].
 */
@Serializable
data class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    @SerialName("push_app_id")
    val appId: String? = null,

    @SerializedName("registration_url")
    @SerialName("registration_url")
    @Serializable(UrlSerializer::class)
    val registrationUrl: URL,

    @SerializedName("acknowledgement_url")
    @SerialName("acknowledgement_url")
    @Serializable(OptionalUrlSerializer::class)
    val acknowledgementUrl: URL? = null,

    @SerializedName("topics_description")
    @SerialName("topics_description")
    val topicsDescription: String? = null,

    @SerializedName("topics")
    @SerialName("topics")
    val topics: List<PushNotificationTopic>? = null,
)
