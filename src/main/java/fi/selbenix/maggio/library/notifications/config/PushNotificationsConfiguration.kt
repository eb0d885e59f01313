/*
 * Holds push notification settings that Gson maps from snake_case JSON keys, including an array of
 * topics.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * This is not a data class, so equals and hashCode compare identity, not field values.
 */
class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    val appId: String,

    @SerializedName("registration_url")
    val registrationUrl: String,

    @SerializedName("acknowledgement_url")
    val acknowledgementUrl: String,

    @SerializedName("topics_description")
    val topicsDescription: String,

    @SerializedName("topics")
    val topics: Array<PushNotificationTopic>
)
