/*
 * Helpers that let callers treat a plain Metadata and a CombinedBookMetadata, which pairs an
 * audiobook part with a text part, the same way. Each function checks for CombinedBookMetadata and
 * then works on the audiobook guid, the text guid or both; otherwise it uses the metadata's single
 * guid. Library entries travel in maps keyed by guid, built by existingLibraryEntries or
 * libraryEntries and read by the lookup extensions, so a lookup only finds entries that the map
 * was built with.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid
import java.util.Date

/**
 * Duplicates are kept, and a combined metadata adds every guid from its own guids property.
 */
fun allGuids(metadatas: Collection<Metadata>): List<Guid> {
    val guids: MutableList<Guid> = ArrayList()
    for (metadata in metadatas) {
        guids.addAll(metadata.guids())
    }
    return guids
}

fun Metadata.audioLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? {
    return if (this is CombinedBookMetadata) {
        libraryEntries[this.audiobookMetadata.guid]
    } else {
        libraryEntries[this.guid]
    }
}

/**
 * For combined metadata the text entry counts only when hasEdition is set; a non-combined metadata
 * returns its own entry whatever its format.
 */
fun Metadata.editionLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? {
    return if (this is CombinedBookMetadata) {
        if (textMetadata.hasEdition) {
            libraryEntries[textMetadata.guid]
        } else {
            null
        }
    } else {
        libraryEntries[this.guid]
    }
}

/**
 * Same rule as editionLibraryEntry, but gated on hasEpub.
 */
fun Metadata.epubLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? {
    return if (this is CombinedBookMetadata) {
        if (this.textMetadata.hasEpub) {
            libraryEntries[this.textMetadata.guid]
        } else {
            null
        }
    } else {
        libraryEntries[this.guid]
    }
}

/**
 * Only looks up entries the library already holds and never creates one, so a combined book may
 * yield zero, one or two entries. Keys come from each returned entry's own guid.
 */
fun existingLibraryEntries(library: BookLibrary?, metadata: Metadata): Map<Guid, BookLibraryEntry> {
    if (library == null) {
        return emptyMap()
    }
    return if (metadata is CombinedBookMetadata) {
        mutableMapOf<Guid, BookLibraryEntry>().apply {
            val audioEntry = library.book(metadata.audiobookMetadata.guid)
            audioEntry?.let {
                put(it.guid, it)
            }
            val textEntry = library.book(metadata.textMetadata.guid)
            textEntry?.let {
                put(it.guid, it)
            }
        }
    } else {
        library.book(metadata.guid)?.let {
            mapOf(it.guid to it)
        } ?: emptyMap()
    }
}

val Metadata.audioGuid: Guid
    get() {
        return if (this is CombinedBookMetadata) {
            audiobookMetadata.guid
        } else {
            guid
        }
    }

val Metadata.textGuid: Guid
    get() {
        return if (this is CombinedBookMetadata) {
            textMetadata.guid
        } else {
            guid
        }
    }

fun Metadata.guids(): Collection<Guid> {
    return if (this is CombinedBookMetadata) {
        // This is the guids property of CombinedBookMetadata, not a recursive call to this
        // function.
        guids
    } else {
        listOf(guid)
    }
}

fun isAnyCompleted(store: ReadBooksListStore?, guids: Collection<Guid>): Boolean {
    // A null store or an empty guid collection both give false.
    return store != null && guids.any { store.isCompleted(it) }
}

fun Metadata.isAnythingFullyDownloaded(
    bookLibraryEntries: Map<Guid, BookLibraryEntry>,
): Boolean {
    // Either part being fully downloaded is enough; a part with no entry in the map counts as
    // false.
    return if (this is CombinedBookMetadata) {
        (bookLibraryEntries[this.audiobookMetadata.guid]?.isAnythingFullyDownloaded() ?: false).or(
            bookLibraryEntries[this.textMetadata.guid]?.isAnythingFullyDownloaded() ?: false
        )
    } else {
        bookLibraryEntries[this.guid]?.isAnythingFullyDownloaded() ?: false
    }
}

/**
 * Unlike existingLibraryEntries, this calls getOrCreateLibraryEntry, so the map always holds two
 * entries for combined metadata and one otherwise, keyed by the metadata guids.
 */
fun libraryEntries(library: BookLibrary?, metadata: Metadata): Map<Guid, BookLibraryEntry> {
    if (library == null) {
        return emptyMap()
    }

    return if (metadata is CombinedBookMetadata) {
        mutableMapOf<Guid, BookLibraryEntry>().apply {
            put(metadata.audiobookMetadata.guid, library.getOrCreateLibraryEntry(metadata.audiobookMetadata))
            put(metadata.textMetadata.guid, library.getOrCreateLibraryEntry(metadata.textMetadata))
        }
    } else {
        mapOf(metadata.guid to library.getOrCreateLibraryEntry(metadata))
    }
}

fun Metadata.metadataForType(type: BookType): Metadata? {
    // Non-combined metadata is returned for any requested type without checking its format.
    if (this !is CombinedBookMetadata) {
        return this
    }

    return when (type) {
        BookType.EPUB -> if (hasEpub) textMetadata else null
        BookType.EDITION -> if (hasEdition) textMetadata else null
        BookType.AUDIOBOOK -> audiobookMetadata
    }
}

/**
 * Example: if a's other formats include b, then guids [a, b] expand to [a, b, b, ...]. distinctBy
 * then keeps the first b, so each book appears once, in first-seen order.
 */
fun metadataWithOtherFormats(
    guids: Collection<Guid>,
    source: (guid: Guid) -> Metadata?,
): List<Metadata> {
    // Only BookMetadata expands; other-format guids that source cannot resolve are dropped.
    fun Metadata.withOtherFormats(): Collection<Metadata> {
        return when (this) {
            is BookMetadata -> {
                listOf(this) + otherFormatGuids.mapNotNull(source)
            }
            else -> {
                listOf(this)
            }
        }
    }

    // Keeps the first occurrence of each guid
    return guids.flatMap { source(it)?.withOtherFormats().orEmpty() }.distinctBy { it.guid }
}

fun RatingsProvider.rating(metadata: Metadata): Rating? {
    // Returns the first non-null rating in the order that guids() yields them.
    return metadata.guids().firstNotNullOfOrNull { this.rating(it) }
}

// Earliest publication date, but only if none of the known dates has passed yet
fun Metadata.upcomingPublicationDate(): Date? {
    if (this !is SharedBookMetadata) {
        return null
    }
    // Example: a publication date tomorrow and an audio date yesterday give null; two future dates
    // give the earlier one; two null dates leave an empty list, so minOrNull gives null.
    val now = System.currentTimeMillis()
    return listOf(publicationDate, audioPublicationDate)
        .mapNotNull { it?.time }
        .let { candidates ->
            val time = if (candidates.any { it <= now }) {
                null
            } else {
                candidates.minOrNull()
            }
            time?.let { Date(it) }
        }
}
