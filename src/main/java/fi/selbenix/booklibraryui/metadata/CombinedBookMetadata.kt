/*
 * Merges an audiobook and a text version of one book into a single SharedBookMetadata. Identity,
 * kind and publication date come from the text part, and audio facts come from the audiobook part.
 * Most nullable fields prefer the text value and fall back to the audiobook's. Flags and
 * collections are combined field by field, so each getter reads the two parts live rather than
 * copying them.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * One book in two formats: its audiobook ([audiobookMetadata]) and its text, an EPUB or an
 * edition ([textMetadata]). Lists show it once, under the text's guid, title and cover.
 */
class CombinedBookMetadata(
    val audiobookMetadata: BookMetadata,
    val textMetadata: BookMetadata
) : SharedBookMetadata {
    /** The guids of both formats (one, when both are the same item). */
    val guids: List<Guid> = listOf(textMetadata.guid, audiobookMetadata.guid).distinct()

    override val guid: Guid get() = textMetadata.guid
    override val title: String get() = textMetadata.title
    /**
     * Text value first, audiobook value when the text has none; e.g. text author null and
     * audiobook author "X" gives "X". The same fallback holds for description, cover, extras,
     * article id and review.
     */
    override val authorOrArtist: String? get() = textMetadata.authorOrArtist ?: audiobookMetadata.authorOrArtist
    override val description: String? get() = textMetadata.description ?: audiobookMetadata.description
    override val kind: MediaKind get() = textMetadata.kind
    override val coverUrl: URL? get() = textMetadata.coverUrl ?: audiobookMetadata.coverUrl
    /**
     * The size follows whichever cover coverUrl picked, so a text cover is never paired with the
     * audiobook's dimensions. The choice tests the text's URL, not its width.
     */
    override val coverWidth: Int get() = if (textMetadata.coverUrl != null) textMetadata.coverWidth else audiobookMetadata.coverWidth
    override val coverHeight: Int get() = if (textMetadata.coverUrl != null) textMetadata.coverHeight else audiobookMetadata.coverHeight
    override val publicationDate: Date? get() = textMetadata.publicationDate
    override val audioDuration: Int? get() = audiobookMetadata.audioDuration
    override val hasEpub: Boolean get() = textMetadata.hasEpub
    override val hasAudio: Boolean get() = audiobookMetadata.hasAudio
    override val hasAudiobook: Boolean get() = audiobookMetadata.hasAudiobook
    override val hasEdition: Boolean get() = textMetadata.hasEdition
    /**
     * A combined book always reports neither music nor podcast, whatever its parts say.
     */
    override val isMusic: Boolean get() = false
    override val isPodcast: Boolean get() = false
    /**
     * Free only when both formats are free, so one paid format makes the whole book not free.
     */
    override val isFreelyAvailable: Boolean get() = textMetadata.isFreelyAvailable && audiobookMetadata.isFreelyAvailable
    override val extraMetadata: BookExtraMetadata? get() = textMetadata.extraMetadata ?: audiobookMetadata.extraMetadata
    override val textExternalIds: List<ExternalId>? get() = textMetadata.textExternalIds
    override val audioExternalIds: List<ExternalId>? get() = audiobookMetadata.audioExternalIds
    override val audioPublicationDate: Date? get() = audiobookMetadata.audioPublicationDate
    override val articleId: String? get() = textMetadata.articleId ?: audiobookMetadata.articleId
    override val bookReviewDescription: String? get() = textMetadata.bookReviewDescription ?: audiobookMetadata.bookReviewDescription
    /**
     * The union of both parts' types, where toSet keeps a type present in both only once.
     */
    override val bookTypes: Collection<BookType> get() = (textMetadata.bookTypes + audiobookMetadata.bookTypes).toSet()

    /**
     * The text's related items come first, then the audiobook's, with duplicates by equals
     * dropped.
     */
    override fun getAllRelated(): Collection<Related> = (textMetadata.getAllRelated() + audiobookMetadata.getAllRelated()).distinct()

    /**
     * Equal only when both parts match in their own slots, so swapping the audiobook and text
     * parts gives a different object.
     */
    override fun equals(other: Any?): Boolean =
        other is CombinedBookMetadata && other.audiobookMetadata == audiobookMetadata && other.textMetadata == textMetadata

    /**
     * Built from the same two parts equals compares, in the same order, so equal objects hash
     * alike.
     */
    override fun hashCode(): Int = 31 * audiobookMetadata.hashCode() + textMetadata.hashCode()
}
