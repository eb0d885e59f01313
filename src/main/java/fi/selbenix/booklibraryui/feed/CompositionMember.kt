package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of a composition: a book list, a featured book or image, a podcast, a title or a link.
 * The [style] says how it is shown.
 */
@Serializable
data class CompositionMember(
    val style: Style = Style.HORIZONTAL,
    val title: String? = null,
    val description: String? = null,
    @SerialName("book_list") val bookListName: String? = null,
    @SerialName("group_title") val groupTitle: String? = null,
    @SerialName("book_id") @Serializable(with = GuidSerializer::class) val bookId: Guid? = null,
    @SerialName("playlist_id") @Serializable(with = GuidSerializer::class) val playlistId: Guid? = null,
    @SerialName("podcast_id") @Serializable(with = GuidSerializer::class) val podcastId: Guid? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val color: String? = null,
    @SerialName("text_color") val textColor: String? = null,
    @SerialName("dark_mode_color") val darkModeColor: String? = null,
    @SerialName("dark_mode_text_color") val darkModeTextColor: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
    @SerialName("link_text") val linkText: String? = null,
    @SerialName("link_icon") val linkIcon: String? = null,
    @Contextual val recommendations: RecommendationsRequests? = null,
) : java.io.Serializable {

    val hasRecommendations: Boolean
        get() = recommendations != null

    @Serializable
    enum class Style {
        /** A horizontal row of the books of [bookListName]. */
        @SerialName("horizontal") HORIZONTAL,
        /** A book ([bookId]) or image shown large. */
        @SerialName("feature") FEATURE,
        /** A heading. */
        @SerialName("title") TITLE,
        /** A link to a book list or an outside address. */
        @SerialName("link") LINK,
        /** The books of [bookListName] one below another. */
        @SerialName("inline") INLINE,
    }
}
