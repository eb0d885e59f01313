/*
 * Adapts a Podcast into series-level Metadata, with format flags fixed for audio-only podcast
 * content and availability and duration derived from its episodes.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import java.net.URL
import java.util.Date

public class PodcastSeriesMetadata(podcast: Podcast) : Metadata {
    override val title: String = podcast.title
    override val guid = podcast.guid
    // A series without episodes is not freely available
    override val isFreelyAvailable = podcast.episodes?.all { it.isFreelyAvailable } ?: false
    override val hasEpub: Boolean = false
    override val hasAudio: Boolean = true
    override val hasAudiobook: Boolean = false
    override val hasEdition: Boolean = false
    override val coverUrl: URL? = podcast.coverUrl
    override val coverHeight: Int = 0
    override val coverWidth: Int = 0
    override val authorOrArtist: String? = null
    override val publicationDate: Date? = null
    /**
     * Null when episodes is null; an episode without a duration adds 0, so episodes of 120 and
     * null give 120.
     */
    override val audioDuration: Int? = podcast.episodes?.sumOf { it.audioDuration ?: 0 }
    override val description: String? = podcast.description
    override val kind: MediaKind = MediaKind.PODCAST
    override val isMusic: Boolean = false
    override val isPodcast: Boolean = true

    /**
     * Null episodes become an empty list, whereas audioDuration stays null.
     */
    public val episodes: Collection<PodcastEpisode> = podcast.episodes ?: emptyList()
}
