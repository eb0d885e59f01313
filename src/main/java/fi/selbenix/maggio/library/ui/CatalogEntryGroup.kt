package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * A group of catalog entries.
 */
data class CatalogEntryGroup(val title: String, val issues: List<CatalogEntry>)
