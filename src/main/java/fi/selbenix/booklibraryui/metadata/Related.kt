/*
 * Groups nullable composition members with a string-keyed map of related book lists, so callers
 * must null-check both.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.CompositionMember
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Related(
    val members: List<CompositionMember>?,
    @SerialName("book_lists") val bookLists: Map<String, RelatedBookList>?,
) : java.io.Serializable
