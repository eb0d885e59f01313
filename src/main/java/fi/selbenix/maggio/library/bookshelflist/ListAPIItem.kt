/*
 * Serializable record carrying only an item id, used inside ListAPIData's lists.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIItem(val id: String)
