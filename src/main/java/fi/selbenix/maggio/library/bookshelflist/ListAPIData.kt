/*
 * Holds decoded list data keyed by list id; an unknown id yields an empty list.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIData(
  val data: Map<String, List<ListAPIItem>>
) {
  fun mapToItem(listId: String): List<ListAPIItem> {
    return data[listId] ?: listOf()
  }
}
