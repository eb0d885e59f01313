package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * One playlist of the user, as the playlists service answers it (Gson): its tracks in order and
 * the revision an edit must name.
 */
data class PlaylistResponse(
    @SerializedName("guid") override val guid: Guid,
    @SerializedName("tracks") val tracks: List<Guid>,
    @SerializedName("revision") val revision: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("coverImageURL") val coverImageUrl: URL? = null,
    @SerializedName("author") override val authorOrArtist: String? = null,
    @SerializedName("changedAt") val changedAt: Date? = null,
    @SerializedName("isFreelyAvailable") override val isFreelyAvailable: Boolean = false,
) : Metadata, Item {
    override val title: String
        get() = name
    override val kind: MediaKind
        get() = MediaKind.PLAYLIST
    override val coverUrl: URL?
        get() = coverImageUrl
    override val coverWidth: Int
        get() = 0
    override val coverHeight: Int
        get() = 0
    override val publicationDate: Date?
        get() = changedAt
    override val audioDuration: Int?
        get() = null
    override val hasEpub: Boolean
        get() = false
    override val hasAudio: Boolean
        get() = true
    override val hasAudiobook: Boolean
        get() = true
    override val hasEdition: Boolean
        get() = false
    override val isMusic: Boolean
        get() = true
    override val isPodcast: Boolean
        get() = false

    companion object {
        /** A playlist not yet stored on the server (no guid of its own yet, revision 0). */
        fun new(tracks: List<Guid>, name: String): PlaylistResponse =
            PlaylistResponse(Guid.newGuid(java.util.UUID.randomUUID().toString())!!, tracks, 0, name, changedAt = Date())
    }
}

/** The playlists service's URLs under [prefixUrl]: the list (GET) and creation (POST) at the prefix, one playlist below it. */
class UrlFactory(private var prefixUrl: URL) {
    val allPlaylistsUrl: URL
        get() = prefixUrl

    val createPlaylistUrl: URL
        get() = prefixUrl

    fun playlistUrl(guid: Guid): URL = URL(prefixUrl.toString().trimEnd('/') + "/" + guid)

    fun updatePrefixUrl(url: URL) {
        prefixUrl = url
    }
}

/** How opening a playlist went. */
sealed class PlaylistOpeningPolicy {
    object Success : PlaylistOpeningPolicy()
    object OpeningFailure : PlaylistOpeningPolicy()
    data class PolicyFailure(val policy: fi.selbenix.booklibraryui.BookOpeningPolicy) : PlaylistOpeningPolicy()
}

