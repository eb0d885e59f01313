package fi.selbenix.booklibraryui.metadata

/** Orders books by title, then by author, ignoring case. */
object BookMetadataAlphabeticalComparator : java.util.Comparator<BookMetadata> {
    override fun compare(lhs: BookMetadata, rhs: BookMetadata): Int {
        val byTitle = lhs.title.compareTo(rhs.title, ignoreCase = true)
        if (byTitle != 0) {
            return byTitle
        }
        return (lhs.authorOrArtist ?: "").compareTo(rhs.authorOrArtist ?: "", ignoreCase = true)
    }
}
