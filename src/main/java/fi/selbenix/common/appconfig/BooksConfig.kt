/*
 * Decodes a remote configuration document into typed settings for the books app using
 * kotlinx.serialization, mapping snake_case keys onto Kotlin properties through @SerialName. Most
 * endpoints are nullable URLs, while the app content URL, the content compositions list and the
 * book prefix URL are non-null. Nested objects (alert, push notifications, analytics, remote
 * reporting) are decoded by their own serializable types. The class implements SdkConfig through
 * the overridden richieAppId. It also exposes two computed flags that hide raw nullable fields
 * from callers.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each java.net.URL property names its serializer explicitly because kotlinx.serialization has no
 * built-in serializer for URL. Required URLs use UrlSerializer, and nullable ones use
 * OptionalUrlSerializer. The private editions and audio-billing fields are readable only through
 * the getters below. Being a data class, equality and copy cover every constructor property,
 * including the private ones.
 */
@Serializable
public data class BooksConfig(
    @SerialName("richie_app_id") override val richieAppId: String?,
    @SerialName("app_content_url") @Serializable(UrlSerializer::class) val appContentUrl: URL,
    @SerialName("app_content_slim_url") @Serializable(OptionalUrlSerializer::class) val appContentSlimUrl: URL?,
    @SerialName("app_content_compositions") val appContentCompositions: List<String>,
    @SerialName("book_prefix_url") @Serializable(UrlSerializer::class) val bookPrefixUrl: URL,
    @SerialName("book_access_prefix_url") @Serializable(OptionalUrlSerializer::class) val bookAccessPrefixUrl: URL?,
    @SerialName("album_prefix_url") @Serializable(OptionalUrlSerializer::class) val albumPrefixUrl: URL?,
    @SerialName("album_access_prefix_url") @Serializable(OptionalUrlSerializer::class) val albumAccessPrefixUrl: URL?,
    @SerialName("playlist_prefix_url") @Serializable(OptionalUrlSerializer::class) val playlistPrefixUrl: URL?,
    @SerialName("podcast_prefix_url") @Serializable(OptionalUrlSerializer::class) val podcastPrefixUrl: URL?,
    @SerialName("alert") val alert: AlertDescription?,
    @SerialName("ratings_prefix_url") @Serializable(OptionalUrlSerializer::class) val ratingsPrefixUrl: URL?,
    @SerialName("reading_list_sync_url") @Serializable(OptionalUrlSerializer::class) val readingListSyncUrl: URL?,
    @SerialName("reading_position_sync_url") @Serializable(OptionalUrlSerializer::class) val readingPositionSyncUrl: URL?,
    @SerialName("read_books_list_sync_url") @Serializable(OptionalUrlSerializer::class) val readBooksListSyncUrl: URL?,
    @SerialName("customer_recommendations_url") @Serializable(OptionalUrlSerializer::class) val customerRecommendationUrl: URL?,
    @SerialName("product_recommendations_url") @Serializable(OptionalUrlSerializer::class) val productRecommendationUrl: URL?,
    @SerialName("playlists_sync_url") @Serializable(OptionalUrlSerializer::class) val playlistsSyncUrl: URL?,
    @SerialName("track_metadata_url") @Serializable(OptionalUrlSerializer::class) val trackMetadataUrl: URL?,
    @SerialName("composition_prefix_url") @Serializable(OptionalUrlSerializer::class) val compositionPrefixUrl: URL?,
    @SerialName("push_notifications_configuration") val pushNotificationConfig: PushNotificationsConfiguration?,
    @SerialName("entitlements_worker_url") @Serializable(OptionalUrlSerializer::class) val entitlementsWorkerUrl: URL?,
    @SerialName("privacy_policy_url") @Serializable(OptionalUrlSerializer::class) val privacyPolicyUrl: URL?,
    @SerialName("terms_of_use_url") @Serializable(OptionalUrlSerializer::class) val termsOfUseUrl: URL?,
    @SerialName("feedback_url") @Serializable(OptionalUrlSerializer::class) val feedbackUrl: URL?,
    @SerialName("web_forgot_password_url") @Serializable(OptionalUrlSerializer::class) val forgotPasswordUrl: URL?,
    @SerialName("manage_account_url") @Serializable(OptionalUrlSerializer::class) val manageAccountUrl: URL?,
    @SerialName("faq_url") @Serializable(OptionalUrlSerializer::class) val faqUrl: URL?,
    @SerialName("emailverify_prefix_url") @Serializable(OptionalUrlSerializer::class) val emailverifyPrefixUrl: URL?,
    @SerialName("access_token_verify_url") @Serializable(OptionalUrlSerializer::class) val accessTokenVerifyUrl: URL?,
    @SerialName("contact_url") @Serializable(OptionalUrlSerializer::class) val contactUrl: URL?,
    @SerialName("analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("remote_reporting") val remoteReporting: Collection<RemoteReporting>?,
    @SerialName("editions_issue_list_url_template") private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs") private val editionsOrgs: List<String>?,
    @SerialName("send_audio_billing_events") private val _sendAudioBillingEvents: Boolean?,
) : SdkConfig {
    // Checks presence only, not content, so an empty editionsOrgs list with any template still
    // yields true. A template alone, with editionsOrgs null, yields false. Callers should test
    // this before relying on editions settings, which cannot be read directly from outside.
    public val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null

    // Treats an absent or null value as disabled, so null maps to false and only a decoded true
    // enables sending.
    public val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents ?: false
}
