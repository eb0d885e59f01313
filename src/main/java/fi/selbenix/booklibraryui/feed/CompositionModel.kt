package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.MetadataSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** A composition file as the server sends it: the model under "data". */
@Serializable
data class CompositionFeed(val data: CompositionModel)

/** The rows of a composition. */
@Serializable
data class Composition(val members: List<CompositionMember> = emptyList())

/** A named list of books of a composition. */
@Serializable
data class BookList(
    val name: String,
    @SerialName("display_name") val displayName: String? = null,
    val books: List<@Serializable(with = GuidSerializer::class) Guid> = emptyList(),
)

/**
 * A composition (a page of the book library: featured, podcasts, categories...) with its book
 * lists and the metadata of every book it names.
 */
@Serializable
data class CompositionModel(
    val composition: Composition,
    @SerialName("book_lists") val bookLists: List<BookList> = emptyList(),
    private val books: List<@Serializable(with = MetadataSerializer::class) Metadata> = emptyList(),
) {
    @Transient
    private var booksByGuid: Map<Guid, Metadata> = emptyMap()

    /** The tracks of the albums and playlists in this composition, by track guid. */
    @Transient
    var albumTracks: Map<Guid, AlbumTrack> = emptyMap()
        private set

    init {
        updateExtraProperties()
    }

    /** Rebuilds the lookups that are derived from the parsed books. */
    fun updateExtraProperties() {
        booksByGuid = books.associateBy { it.guid }
        val tracks = mutableMapOf<Guid, AlbumTrack>()
        for (book in books) {
            if (book is BookMetadata && book.isMusic) {
                book.audioItems?.forEach { item ->
                    item.guid?.let { tracks[it] = AlbumTrack(item, book.guid) }
                }
            }
        }
        albumTracks = tracks
    }

    fun book(guid: Guid?): Metadata? = guid?.let { booksByGuid[it] }

    /** The books of [guids] that this composition has, in the order given. */
    fun books(guids: Collection<Guid>): List<Metadata> = guids.mapNotNull { booksByGuid[it] }

    /** The books of the list named [listId], or null when there is no such list. */
    fun bookListBooks(listId: String?): List<Metadata>? =
        bookLists.find { it.name == listId }?.let { books(it.books) }
}
