/*
 * Models a podcast series and its episodes as kotlinx-serializable data. Cover and audio addresses
 * are read through the optional URL serializer, and the publication date is read as epoch
 * milliseconds. PodcastEpisode implements the shared Metadata interface, so episodes can stand
 * beside books: its overrides fix the kind to PODCAST and report audio but no EPUB, audiobook or
 * edition. Missing optional keys take the defaults given, such as 0 for cover size and false for
 * free availability.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A podcast series with its episodes. */
@Serializable
data class Podcast(
    @Serializable(with = GuidSerializer::class) val guid: Guid,
    val title: String,
    val description: String? = null,
    @SerialName("cover_url") @Serializable(with = OptionalUrlSerializer::class) val coverUrl: URL? = null,
    val episodes: List<PodcastEpisode>? = null,
)

/** Analytics identifiers of an episode in its feed. */
@Serializable
data class PodcastAnalyticsData(@SerialName("rss_guid") val rssGuid: String? = null) : java.io.Serializable

/** One episode of a podcast series. */
@Serializable
data class PodcastEpisode(
    @Serializable(with = GuidSerializer::class) override val guid: Guid,
    override val title: String,
    val author: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("series_guid") @Serializable(with = GuidSerializer::class) val seriesGuid: Guid? = null,
    @SerialName("description") override val description: String? = null,
    @SerialName("cover_url") @Serializable(with = OptionalUrlSerializer::class) override val coverUrl: URL? = null,
    @SerialName("cover_width") override val coverWidth: Int = 0,
    @SerialName("cover_height") override val coverHeight: Int = 0,
    @SerialName("audio_url") @Serializable(with = OptionalUrlSerializer::class) val audioUrl: URL? = null,
    @SerialName("audio_duration") override val audioDuration: Int? = null,
    @SerialName("publication_date_millis") @Serializable(with = EpochDateSerializer::class) override val publicationDate: Date? = null,
    @SerialName("is_freely_available") override val isFreelyAvailable: Boolean = false,
    val packages: Packages? = null,
    @SerialName("analytics_data") val analyticsData: PodcastAnalyticsData? = null,
) : Metadata, java.io.Serializable {
    /**
     * True only when the packages key was present; audioUrl is a separate field and is not
     * consulted here.
     */
    val hasAudioPackages: Boolean
        get() = packages != null

    /**
     * Metadata's author-or-artist slot takes the episode author, which may be null.
     */
    override val authorOrArtist: String?
        get() = author
    override val kind: MediaKind
        get() = MediaKind.PODCAST
    override val hasEpub: Boolean
        get() = false
    /**
     * Reported true even when both packages and audioUrl are null.
     */
    override val hasAudio: Boolean
        get() = true
    override val hasAudiobook: Boolean
        get() = false
    override val hasEdition: Boolean
        get() = false
    override val isMusic: Boolean
        get() = false
    override val isPodcast: Boolean
        get() = true
}
