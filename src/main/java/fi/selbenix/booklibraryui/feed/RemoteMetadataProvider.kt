/*
 * Serves metadata for guid lists by combining an in-memory LRU cache with a BookMetadataProvider,
 * and shares in-flight requests keyed by the exact guid list. Each call checks pending requests
 * and then the memory cache, both only for LOCAL preference. It fetches the remaining guids,
 * stores fetched items in the cache and reports not-found guids through unavailableGuids. Results
 * are rebuilt from the merged map via metadataWithOtherFormats.
 */
package fi.selbenix.booklibraryui.feed

import android.util.LruCache
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * A remote implementation for [MetadataProvider].
 *
 * This provider will cache metadata to prevent duplicate requests for cached metadata and
 * unnecessary work.
 */
public class RemoteMetadataProvider(
    private val metadataProvider: BookMetadataProvider,
) : MetadataProvider {
    private val unavailableGuidsSubject: PublishSubject<Collection<Guid>> =
        PublishSubject.create<Collection<Guid>>()

    override val unavailableGuids: Observable<Collection<Guid>> = unavailableGuidsSubject

    /**
     * Keyed by the exact guid list, so [a, b] and [b, a] are separate entries; an entry is removed
     * when its request finishes.
     */
    private val requests: MutableMap<List<Guid>, Single<List<Metadata>>> = mutableMapOf()

    /**
     * Holds up to 1,000 entries, evicting the least recently used.
     */
    private val memoryCache = LruCache<Guid, Metadata>(1_000)

    @Suppress("LongMethod")
    override fun metadata(
        guids: List<Guid>,
        sourcePreference: SourcePreference,
    ): Single<List<Metadata>> {
        if (guids.isEmpty()) {
            return Single.just(emptyList())
        }

        val pendingRequest = requests[guids]
        // Only LOCAL callers reuse a pending request; other preferences start a new fetch and
        // replace the map entry.
        if (pendingRequest != null && sourcePreference == SourcePreference.LOCAL) {
            return pendingRequest
        }

        val cachedMetadata = if (sourcePreference == SourcePreference.LOCAL) {
            metadataWithOtherFormats(guids) { guid ->
                memoryCache[guid]
            }.associateBy { it.guid }
        } else {
            emptyMap()
        }

        // With three requested guids and two cached, only one is fetched; without LOCAL, all three
        // are.
        val guidsToFetch = guids.minus(cachedMetadata.keys)

        Log.debug { this.cachedMetadataMessage(cachedMetadata, guidsToFetch) }

        val remoteMetadata = metadataProvider.metadata(guidsToFetch, sourcePreference)

        val request = remoteMetadata
            .map { result ->
                val metadata = result.items
                val unknownIds = result.notFound

                metadata.values.forEach { remoteMetadata ->
                    memoryCache.put(remoteMetadata.guid, remoteMetadata)
                }

                // Fetched items win over cached ones for the same guid because they are on the
                // right of the plus.
                val metadataMap = cachedMetadata + metadata

                if (metadataMap.isEmpty() && unknownIds.isEmpty()) {
                    throw Exception("No metadata available anywhere for requested ids")
                }

                if (unknownIds.isNotEmpty()) {
                    unavailableGuidsSubject.onNext(unknownIds)
                }

                metadataWithOtherFormats(guids) { guid ->
                    metadataMap[guid]
                }
            }
            .cache()
            .doFinally { requests.remove(guids) }

        requests[guids] = request
        return request
    }

    private fun cachedMetadataMessage(
        cachedMetadata: Map<Guid, Metadata>,
        guidsToFetch: List<Guid>,
    ) = "cached metadata: ${cachedMetadata.keys.size}, " +
        "remaining to fetch: ${guidsToFetch.size}"
}
