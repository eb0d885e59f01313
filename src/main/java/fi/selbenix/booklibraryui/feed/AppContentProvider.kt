/*
 * Fronts metadata and album lookups for the library UI. Item metadata and unavailable guids pass
 * straight to the metadata provider, while album lookups read a cached music composition that
 * updateMusicComposition loads asynchronously. Until that load delivers, or when music is
 * disabled, album lookups return null.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

class AppContentProvider(
    private val metadataProvider: MetadataProvider,
    private val compositionProvider: CompositionProvider,
    musicCompositionAvailable: Boolean,
) {
    private val isMusicCompositionEnabled: Boolean = musicCompositionAvailable

    val unavailableGuids: Observable<Collection<Guid>> = metadataProvider.unavailableGuids

    /**
     * Stays null until a load succeeds, and each later load replaces it.
     */
    private var musicComposition: CompositionModel? = null

    fun albumMetadata(guid: Guid): Metadata? = musicComposition?.book(guid)

    fun albumTrack(guid: Guid): AlbumTrack? = musicComposition?.albumTracks?.get(guid)

    fun itemMetadata(guids: List<Guid>, sourcePreference: SourcePreference = SourcePreference.LOCAL): Single<List<Metadata>> = metadataProvider.metadata(guids, sourcePreference)

    fun updateMusicComposition() {
        if (isMusicCompositionEnabled) {
            // Loaded under the fixed key "_music", preferring local data.
            compositionProvider.composition("_music", SourcePreference.LOCAL)
                .subscribeBy { musicComposition = it }
        }
    }
}
