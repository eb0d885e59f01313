package fi.selbenix.booklibraryui.readinglist.sync

/**
 * A serializable wrapper for edits and their identifiers.
 */
data class IdentifiedReadingListEdits(val edits: List<IdentifiedReadingListEdit>)
