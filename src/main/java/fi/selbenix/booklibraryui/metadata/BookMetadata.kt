/*
 * Holds a book's serialized metadata and works out format, audio and date facts from its raw
 * fields. Deserialization fills the constructor properties from the snake_case keys, and the
 * getters below combine them. For example, album or playlist kinds count as audio even when the
 * has_audio flag is false. The bookTypes, otherFormatGuids and edition values are built on first
 * read and stored in private mutable fields, so later reads return the stored value.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.feed.AudioInfo
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.AudioItems
import fi.selbenix.booklibraryui.feed.EpochDateSerializer
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The Boolean flags default to false, so an absent key deserializes as false.
 */
@Serializable
public data class BookMetadata(
    val author: String?,
    val artist: String?,
    override val title: String,
    @SerialName("publisher_name")
    public val publisherName: String?,
    @SerialName("extra")
    override val extraMetadata: BookExtraMetadata?,
    @Serializable(with = GuidSerializer::class)
    override val guid: Guid,
    @Contextual
    @SerialName("editions_guid")
    public val editionsUuid: UUID?,
    @SerialName("cover_url")
    @Serializable(with = OptionalUrlSerializer::class)
    override val coverUrl: URL?,
    @SerialName("cover_width")
    override val coverWidth: Int,
    @SerialName("cover_height")
    override val coverHeight: Int,
    @SerialName("audio_duration")
    override val audioDuration: Int?,
    @SerialName("has_audio")
    private val _hasAudio: Boolean = false,
    @SerialName("has_epub")
    override val hasEpub: Boolean = false,
    @SerialName("has_epaper")
    override val hasEdition: Boolean = false,
    @SerialName("is_freely_available")
    override val isFreelyAvailable: Boolean = false,
    @SerialName("externalids")
    override val textExternalIds: List<ExternalId>?,
    @SerialName("audiobook_externalids")
    override val audioExternalIds: List<ExternalId>?,
    @SerialName("publication_date_millis")
    @Serializable(with = EpochDateSerializer::class)
    override val publicationDate: Date?,
    @SerialName("audio_publication_date_millis")
    @Serializable(with = EpochDateSerializer::class)
    override val audioPublicationDate: Date?,
    @SerialName("description")
    private val _description: String?,
    @SerialName("kind")
    override val kindString: String?,
    override val audio: AudioItems?,
    public val related: Related?,
    @SerialName("other_formats")
    public val otherFormats: OtherFormats?,
) : AudioInfo, SharedBookMetadata {

    // Music prefers the artist and everything else prefers the author, each falling back to the
    // other. For example, an ALBUM with a null artist and author "X" returns "X".
    override val authorOrArtist: String?
        get() = if (isMusic) {
            artist ?: author
        } else {
            author ?: artist
        }

    public val edition: BooksEdition?
        get() {
            // When editionsUuid is null the stored value stays null, so this check and the let run
            // again on every read.
            if (_edition == null) {
                _edition = editionsUuid?.let(::BooksEdition)
            }
            return _edition
        }

    // This widens has_audio with music kinds, while hasAudiobook keeps the raw flag. A PLAYLIST
    // with has_audio false is therefore audio but not an audiobook.
    override val hasAudio: Boolean
        get() = _hasAudio || isMusic

    override val hasAudiobook: Boolean
        get() = _hasAudio

    public inline val hasOtherFormats: Boolean
        get() = otherFormats?.hasOtherFormats == true

    public override fun audioItem(guid: Guid): AudioItem? = audioItems?.firstOrNull { it.guid == guid }

    // A top-level description wins, and the one in extra metadata is only a fallback.
    override val description: String?
        get() = _description ?: extraMetadata?.description

    override val articleId: String?
        get() = extraMetadata?.articleId

    override val bookReviewDescription: String?
        get() = extraMetadata?.bookreviewDescription

    public override fun getAllRelated(): Collection<Related> = listOfNotNull(related)

    // kind is reparsed from kindString on each access, so every isMusic check calls
    // MediaKind.fromString.
    override val isMusic: Boolean
        get() = kind == MediaKind.ALBUM || kind == MediaKind.PLAYLIST

    override val isPodcast: Boolean
        get() = extraMetadata?.isPodcast ?: false

    override val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    // @Transient keeps the stored edition out of the serialized form.
    @Transient
    private var _edition: BooksEdition? = null

    private var _bookTypes: Collection<BookType>? = null
    // This is built once from the flags. Because hasAudio includes music kinds, an ALBUM with
    // hasEpub true yields EPUB and AUDIOBOOK.
    override val bookTypes: Collection<BookType>
        get() {
            val types = _bookTypes
            return if (types != null) {
                types
            } else {
                buildSet {
                    if (hasEpub) {
                        add(BookType.EPUB)
                    }
                    if (hasEdition) {
                        add(BookType.EDITION)
                    }
                    if (hasAudio) {
                        add(BookType.AUDIOBOOK)
                    }
                }.also {
                    _bookTypes = it
                }
            }
        }

    private var _otherFormatGuids: Collection<@Serializable(with = GuidSerializer::class) Guid>? = null

    // This gathers the present audiobook, epaper and epub ids. The set drops an id repeated across
    // formats, and an empty set is stored when otherFormats is null.
    public val otherFormatGuids: Collection<Guid>
        get() = _otherFormatGuids ?: buildSet {
            otherFormats?.audiobookId?.let(::add)
            otherFormats?.epaperId?.let(::add)
            otherFormats?.epubId?.let(::add)
        }.also {
            _otherFormatGuids = it
        }

    // This returns the later of the two dates, counting each only for formats the book actually
    // has. The e-publication date needs epub or edition, and the audio date needs hasAudio. For
    // example, with both formats present and a later audio date, the audio date is returned.
    internal val latestPublicationDate: Date?
        get() {
            val actualEpublicationDate = if (hasEpub || hasEdition) publicationDate else null
            val actualAudioPublicationDate = if (hasAudio) audioPublicationDate else null
            return if (actualEpublicationDate == null) {
                actualAudioPublicationDate
            } else if (actualAudioPublicationDate == null) {
                actualEpublicationDate
            } else if (actualEpublicationDate < actualAudioPublicationDate) {
                actualAudioPublicationDate
            } else {
                actualEpublicationDate
            }
        }
}
