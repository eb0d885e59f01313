/*
 * Builds the view state of a podcast series page from the podcast, the player and the store of
 * completed items. The from function reads the player's current entry and playing flag once. It
 * then marks each episode: played when the store reports its guid as completed, current when its
 * guid equals the player's entry, and playing only when it is also current while the player plays.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import java.net.URL

/** A podcast series page: its title and description, then its episodes with played and playing marks. */
data class PodcastViewModel(
    val title: String,
    val description: String?,
    val coverUrl: URL?,
    val episodes: List<Episode>
) {
    /**
     * isPlaying is true only together with isCurrent, so a paused current episode has isCurrent
     * true and isPlaying false.
     */
    data class Episode(
        val episode: PodcastEpisode,
        val isPlayed: Boolean,
        val isCurrent: Boolean,
        val isPlaying: Boolean
    )

    companion object {
        /**
         * A null podcast episode list gives an empty list, and a null store marks no episode as
         * played.
         */
        internal fun from(podcast: Podcast, player: AudiobookPlayer?, readBooksListStore: ReadBooksListStore?): PodcastViewModel {
            val currentGuid = player?.currentTocEntry?.guid
            // The comparison with true makes a null player count as not playing.
            val playing = player?.isPlaying == true
            return PodcastViewModel(
                podcast.title,
                podcast.description,
                podcast.coverUrl,
                podcast.episodes.orEmpty().map { episode ->
                    Episode(
                        episode,
                        isPlayed = readBooksListStore?.isCompleted(episode.guid) ?: false,
                        isCurrent = episode.guid == currentGuid,
                        isPlaying = episode.guid == currentGuid && playing
                    )
                }
            )
        }
    }
}
