package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import java.util.Date

/** The metadata books have beyond [Metadata]: formats, identifiers, extra details and related lists. */
interface SharedBookMetadata : Metadata {
    val extraMetadata: BookExtraMetadata?
    val textExternalIds: List<ExternalId>?
    val audioExternalIds: List<ExternalId>?
    val audioPublicationDate: Date?
    val articleId: String?
    val bookReviewDescription: String?
    val bookTypes: Collection<BookType>

    fun getAllRelated(): Collection<Related>
}
