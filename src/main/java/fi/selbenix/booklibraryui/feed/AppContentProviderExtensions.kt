/*
 * Fetches one item's metadata by wrapping the guid in a list, merging the returned entries and
 * keeping the first merged result.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single

fun AppContentProvider.singleItemMetadata(guid: Guid, sourcePreference: SourcePreference = SourcePreference.LOCAL): Single<Metadata> =
    this.itemMetadata(listOf(guid), sourcePreference)
        .map { mergeMetadataToList(it) }
        .map { it.first() }
