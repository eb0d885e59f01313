package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/** Gives the metadata of items by guid, and tells which guids the server no longer has. */
interface MetadataProvider {
    val unavailableGuids: Observable<Collection<Guid>>

    fun metadata(guids: List<Guid>, sourcePreference: SourcePreference = SourcePreference.LOCAL): Single<List<Metadata>>
}
