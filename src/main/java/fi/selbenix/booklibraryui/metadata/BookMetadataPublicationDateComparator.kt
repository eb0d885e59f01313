package fi.selbenix.booklibraryui.metadata

import java.util.Date

object BookMetadataPublicationDateComparator : java.util.Comparator<BookMetadata> {
    /**
     * Keep books without a publication date at one end, then sort by it. Sort equal items alphabetically.
     */
    private val distantPast = Date(Long.MIN_VALUE)

    override fun compare(lhs: BookMetadata, rhs: BookMetadata): Int {
        val lhsDate = lhs.latestPublicationDate ?: distantPast
        val rhsDate = rhs.latestPublicationDate ?: distantPast

        return if (lhsDate == rhsDate) {
            BookMetadataAlphabeticalComparator.compare(lhs, rhs)
        } else {
            // Arguments are swapped so newer dates come first. Undated books map to the earliest
            // possible date and sort last.
            rhsDate.compareTo(lhsDate)
        }
    }
}
