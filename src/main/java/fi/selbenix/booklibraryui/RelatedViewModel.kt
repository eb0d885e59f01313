/*
 * Related lists to show, each titled list becoming one horizontal row.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.Metadata

data class RelatedViewModel(
    val items: List<Item>,
) {

    data class Item(
        val displayName: String,
        val books: List<Metadata>,
    )
}
