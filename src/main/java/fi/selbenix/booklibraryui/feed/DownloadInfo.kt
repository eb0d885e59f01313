/*
 * Describes a downloadable item, read from JSON by Gson using the SerializedName keys, and builds
 * the same shape from podcast metadata. fromPodcastEpisode turns one episode into a single audio
 * item, while fromPodcastSeries turns each episode that has an audio URL into one item. Both
 * factories fix version at 1 and leave the epub URL, key, iv and artist null. When an episode
 * offers no packages, they fall back to a one-asset MP3 package. Each returns null after logging
 * an error when a required URL is missing.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL

data class DownloadInfo(
    @SerializedName("url") val epubUrl: URL?,
    @SerializedName("cover_url") val coverUrl: URL,
    @SerializedName("audio_cover_url") private val _audioCoverUrl: URL?,
    @SerializedName("author") val author: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("title") val title: String,
    @SerializedName("version") val version: Int,
    @SerializedName("key") val key: String?,
    @SerializedName("iv") val iv: String?,
    @SerializedName("audio") override val audio: AudioItems?,
    @SerializedName("kind") override val kindString: String?
): AudioInfo {
    /**
     * Never null: it returns the audio-specific cover when the JSON gave one and otherwise the
     * general cover, which is why both factories can pass null for it.
     */
    val audioCoverUrl: URL
        get() = _audioCoverUrl ?: coverUrl

    companion object {
        /**
         * The audio URL is checked before the cover URL, so an episode missing both logs only the
         * audio error. The MP3 fallback also applies when hasAudioPackages is true but packages is
         * null. A missing duration becomes 0.0 in the asset but stays null on the item.
         */
        fun fromPodcastEpisode(podcastEpisode: PodcastEpisode): DownloadInfo? {
            if (podcastEpisode.audioUrl == null) {
                Log.error { "Missing audio URL" }
                return null
            }

            if (podcastEpisode.coverUrl == null) {
                Log.error { "Missing cover URL" }
                return null
            }

            // Without audio packages the episode is played from its plain MP3 URL.
            val audioPackages = (if (podcastEpisode.hasAudioPackages) podcastEpisode.packages else null) ?: Packages(
                null,
                AudioAsset(
                    null,
                    null,
                    podcastEpisode.audioUrl,
                    podcastEpisode.audioDuration?.toDouble() ?: 0.0,
                    0L,
                    AudioFormat.entries.indexOf(AudioFormat.MP3)
                )
            )

            return DownloadInfo(
                epubUrl = null,
                coverUrl = podcastEpisode.coverUrl,
                _audioCoverUrl = null,
                author = podcastEpisode.author,
                artist = null,
                title = podcastEpisode.title,
                version = 1,
                key = null,
                iv = null,
                audio = AudioItems(
                    audios = listOf(
                        AudioItem(
                            title = podcastEpisode.title,
                            author = podcastEpisode.author,
                            track = null,
                            duration = podcastEpisode.audioDuration,
                            guid = podcastEpisode.guid,
                            uri = null,
                            audioBookPosition = null,
                            leftPadding = null,
                            audioPackages = audioPackages
                        )
                    )
                ),
                kindString = podcastEpisode.kind.stringValue()
            )
        }

        /**
         * Unlike the episode factory, only the cover URL is required up front. The author comes
         * from authorOrArtist, and each item keeps its own episode's title, author and guid.
         */
        fun fromPodcastSeries(podcastSeries: PodcastSeriesMetadata): DownloadInfo? {
            if (podcastSeries.coverUrl == null) {
                Log.error { "Missing cover URL" }
                return null
            }

            return DownloadInfo(
                epubUrl = null,
                coverUrl = podcastSeries.coverUrl,
                _audioCoverUrl = null,
                author = podcastSeries.authorOrArtist,
                artist = null,
                title = podcastSeries.title,
                version = 1,
                key = null,
                iv = null,
                audio = AudioItems(
                    audios = podcastSeries.episodes.mapNotNull audioItemMap@{
                        // An episode without an audio URL is dropped here rather than failing the
                        // whole series, so a series with none still returns a DownloadInfo with an
                        // empty audio list.
                        val episodeAudioUrl = it.audioUrl ?: return@audioItemMap null
                        // Without audio packages the episode is played from its plain MP3 URL.
                        val audioPackages = (if (it.hasAudioPackages) it.packages else null) ?: Packages(
                            null,
                            AudioAsset(
                                null,
                                null,
                                episodeAudioUrl,
                                it.audioDuration?.toDouble() ?: 0.0,
                                0L,
                                AudioFormat.entries.indexOf(AudioFormat.MP3)
                            )
                        )

                        AudioItem(
                            title = it.title,
                            author = it.author,
                            track = null,
                            duration = it.audioDuration,
                            guid = it.guid,
                            uri = null,
                            audioBookPosition = null,
                            leftPadding = null,
                            audioPackages = audioPackages
                        )
                    }
                ),
                kindString = podcastSeries.kind.stringValue()
            )
        }
    }
}
