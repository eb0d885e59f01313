package fi.selbenix.maggio.library.bookmarks

import java.net.URL

/**
 * A bookmarked page of an issue, as the bookmarks service lists it.
 */
data class Bookmark(
    val issueUuid: String,
    val pageNumber: Int,
    val description: String,
    val thumbnailUrl: URL?,
)
