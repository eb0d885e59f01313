/*
 * Builds a RelatedViewModel of titled book lists for a set of books by combining named book lists
 * with recommendation lists, which are either fetched from the network or read from a per-guid
 * disk cache. process gathers the composition members of every Related entry and loads
 * recommendations for each guid. It merges the per-guid maps with flatten, and createViewModel
 * turns the members into titled guid lists and resolves their metadata through contentProvider. A
 * network fetch sends the stored etags and saves successful bodies and etags under
 * cacheDir/<guid>. It then rereads that cache, so both sources produce the same map shape.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.RecommendationsDeserializer
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.booklibraryui.metadata.RelatedBookList
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.Recommendations
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.flatten
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

/**
 * Disk work is moved onto backgroundExecutor, and the fetch and view-model building are observed
 * on mainExecutor.
 */
class RelatedItemsProcessor(
    private val recommendationsFetch: CompositionRecommendationsFetch,
    private val contentProvider: AppContentProvider,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor
) {

    /**
     * The Gson instance writes and reads CachedRecommendations, with a registered deserializer for
     * RecommendationsRequests.
     */
    private val gson = GsonProvider.defaultGson.newBuilder().apply {
        registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
    }.create()

    init {
        // The cache root is created on the background executor, so the constructor does not block
        // on file I/O.
        backgroundExecutor.execute {
            cacheDir.mkdirs()
        }
    }

    fun process(
        guids: Collection<Guid>,
        related: Collection<Related>,
        recommendationsSource: RecommendationsSource
    ): Single<RelatedViewModel> {
        val compositionMembers = ArrayList<CompositionMember>()
        related.forEach {
            compositionMembers.addAll(it.members ?: listOf())
        }

        // An empty member list fails before any fetch or disk read. For example, if one Related
        // has null members and another has three, there are three members and processing goes
        // ahead.
        if (compositionMembers.isEmpty()) {
            return Single.error(Exception("cannot create view model"))
        }

        // Book lists from every Related are merged into one map keyed by list name, which
        // horizontal members look up by bookListName.
        val relatedBookLists = flatten(related.map { it.bookLists })
        return when (recommendationsSource) {
            RecommendationsSource.NETWORK -> {
                val source = guids.map { guid ->
                    fetchAndSaveRecommendations(guid, compositionMembers)
                }

                // Each guid contributes one Single, and the zip fails if any of them fails.
                Single.zip(source) { recommendationMaps ->
                    flatten(recommendationMaps.map { recommendationMap ->
                        recommendationMap.unsafeCast<Map<CompositionMember, List<Recommendations>>>()
                    })
                }.observeOn(Schedulers.from(mainExecutor))
                    .materialize()
                    .flatMap {
                        // Note: we continue to show the items in the reading order, even when the
                        // recommendations could not be fetched from the network
                        it.error?.also { error ->
                            Log.error(error)
                        }
                        // Because of materialize, a failed fetch arrives here as a notification
                        // with a null value instead of an error. createViewModel then receives a
                        // null result and still builds the horizontal book lists, while
                        // recommendation members contribute nothing.
                        @Suppress("UNCHECKED_CAST")
                        createViewModel(
                            compositionMembers,
                            relatedBookLists,
                            result = it.value as Map<CompositionMember, List<Recommendations>>?
                        )
                    }
            }
            // Unlike the network path there is no materialize here, so a failure while reading the
            // cache reaches the subscriber as an error.
            RecommendationsSource.DISK -> {
                val source = guids.map { guid ->
                    loadCachedRecommendations(guid, compositionMembers)
                }

                Single.zip(source) { recommendationMaps ->
                    flatten(recommendationMaps.map { recommendationMap ->
                        recommendationMap.unsafeCast<Map<CompositionMember, List<Recommendations>>>()
                    })
                }.observeOn(Schedulers.from(mainExecutor))
                    .flatMap {
                        createViewModel(
                            compositionMembers,
                            relatedBookLists,
                            it
                        )
                    }
            }
        }
    }

    /**
     * Deletes each guid's whole directory, which holds its recommendation and etag files, on the
     * background executor without waiting for the deletion to finish.
     */
    fun removeCachedItems(guids: Collection<Guid>) {
        backgroundExecutor.execute {
            guids.forEach { guid ->
                Helpers.deleteDirectory(bookDir(guid))
            }
        }
    }

    private fun fetchAndSaveRecommendations(
        guid: Guid,
        compositionMembers: List<CompositionMember>
    ): Single<Map<CompositionMember, List<Recommendations>>> {
        // Only members with hasRecommendations are fetched, and the same filtered list is used to
        // reread the cache afterwards.
        val dynamicCompositions = compositionMembers.filter { it.hasRecommendations }

        // Etags are read on the background executor and the fetch is started on the main executor.
        // The responses are then persisted on the background executor.
        return loadEtags(guid, dynamicCompositions)
            .observeOn(Schedulers.from(mainExecutor))
            .flatMap { etags ->
                recommendationsFetch.fetchRecommendations(dynamicCompositions, etags)
            }
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { resultMap ->
                resultMap.forEach {
                    // A member without a request is skipped, because its cache file names are
                    // derived from the request body.
                    val recommendations = it.key.recommendations ?: return@forEach

                    // Only a SUCCESS result overwrites the cache. Any other result leaves the
                    // files already on disk in place.
                    if (it.value.etagResult == EtagDownload.Result.SUCCESS) {
                        try {
                            val recommendationsJson =
                                gson.toJson(CachedRecommendations(it.value.recommendations))
                            Helpers.saveStringToDisk(
                                recommendationsFile(guid, recommendations),
                                recommendationsJson
                            )

                            val etagFile = recommendationsEtagFile(guid, recommendations)
                            val etag = it.value.etag
                            if (etag != null) {
                                Helpers.saveStringToDisk(
                                    etagFile,
                                    etag
                                )
                            } else {
                                // When a new body arrives without an etag, the old etag file is
                                // removed so that the next request does not send an etag paired
                                // with an older body.
                                etagFile.delete()
                            }
                        } catch (e: Exception) {
                            // A write failure is only logged. The reread that follows may then
                            // return older cached data or nothing for that member.
                            Log.warn(e)
                        }
                    }
                }

                // The flatMap below discards this mapped value and reads the result back from the
                // disk cache instead.
                return@map resultMap.mapValues { it.value.recommendations }
            }.flatMap {
                // the result is read back from the disk cache
                loadCachedRecommendations(guid, dynamicCompositions)
            }
    }

    private fun item(
        displayName: String,
        bookGuids: List<Guid>
    ): Single<RelatedViewModel.Item> {
        // Starting from Single.just(Unit) defers the itemMetadata call until subscription.
        return Single.just(Unit)
            .flatMap {
                contentProvider.itemMetadata(bookGuids)
            }.map { metadataMap ->
                mergeMetadataToList(metadataMap)
            }.map { books ->
                RelatedViewModel.Item(displayName, books)
            }
    }

    private fun createViewModel(
        compositionMembers: List<CompositionMember>,
        relatedBookLists: Map<String, RelatedBookList>,
        result: Map<CompositionMember, List<Recommendations>>? = null
    ): Single<RelatedViewModel> {
        // Each horizontal member yields at most one pair from its named book list, and each
        // recommendation member yields one pair per Recommendations entry. For example, a
        // recommendation member with two entries and a horizontal member whose list exists give
        // three pairs, while any other member yields none.
        return Single.just(compositionMembers)
            .map { members ->
                val pairs = members.flatMap { member ->
                    when {
                        member.style == CompositionMember.Style.HORIZONTAL || member.hasRecommendations -> {
                            if (member.hasRecommendations) {
                                // A null result, which comes from a failed network fetch, leaves
                                // recommendation members with no lists.
                                if (result != null) {
                                    result.get(member)
                                        ?.map { Pair(it.title, it.recommendations) }
                                        .orEmpty()
                                } else {
                                    emptyList()
                                }
                            } else {
                                val bookListName = member.bookListName
                                if (bookListName != null) {
                                    relatedBookLists[bookListName]?.let {
                                        listOf(Pair(it.displayName, it.books))
                                    }.orEmpty()
                                } else {
                                    emptyList()
                                }
                            }
                        }
                        else -> {
                            emptyList()
                        }
                    }
                }
                pairs
            }
            .flatMap { pairs ->
                if (pairs.isNotEmpty()) {
                    // The zip keeps the items in the same order as the pairs, so the items follow
                    // the order of the members.
                    Single.zip(pairs.map { (displayName, bookGuids) ->
                        item(displayName, bookGuids)
                    }) {
                        it.map { it.unsafeCast<RelatedViewModel.Item>() }
                    }
                } else {
                    Single.just(emptyList())
                }
            }.map { items ->
                items.filter {
                    // Empty lists are removed before de-duplication. For example, with an empty
                    // "A", then a non-empty "A", then "B", the result is the non-empty "A"
                    // followed by "B".
                    it.books.isNotEmpty()
                }.distinctBy {
                    // When several items share a display name, only the first one is kept.
                    it.displayName
                }.let {
                    RelatedViewModel(it)
                }
            }
    }

    /**
     * A member is left out of the map when it has no request or no cache file, when its JSON fails
     * to parse, or when its cached list is empty.
     */
    private fun loadCachedRecommendations(
        guid: Guid,
        compositionMembers: List<CompositionMember>
    ): Single<Map<CompositionMember, List<Recommendations>>> {
        return Single.just(compositionMembers)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { members ->
                members.filter { it.hasRecommendations }.associate { member ->
                    val recommendations = member.recommendations
                    if (recommendations != null) {
                        val cached = Helpers.loadStringFromDisk(
                            recommendationsFile(guid, recommendations)
                        )?.let {
                            val cachedRecommendations = try {
                                gson.fromJson(it, CachedRecommendations::class.java)
                            } catch (e: Exception) {
                                Log.warn(e)
                                // A corrupt cache file is logged and treated as a missing entry
                                // instead of failing the whole load.
                                return@let null
                            }
                            cachedRecommendations?.recommendations
                        }
                        member to (cached ?: emptyList())
                    } else {
                        member to emptyList()
                    }
                }.filter { e -> e.value.isNotEmpty() }
            }
    }

    /**
     * A missing etag file becomes an empty string, which the blank filter removes, so only members
     * with a stored etag send one.
     */
    private fun loadEtags(
        guid: Guid,
        dynamicCompositions: List<CompositionMember>
    ): Single<Map<CompositionMember, String>> {
        return Single.just(dynamicCompositions)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { members ->
                members.associate { member ->
                    val recommendations = member.recommendations
                    if (recommendations != null) {
                        val etag = Helpers.loadStringFromDisk(
                            recommendationsEtagFile(guid, recommendations)
                        ) ?: ""
                        member to etag
                    } else {
                        member to ""
                    }
                }.filter { e -> e.value.isNotBlank() }
            }
    }

    private fun recommendationsEtagFile(
        guid: Guid,
        recommendations: RecommendationsRequests
    ): File {
        // The name hashes the request body, so different requests for the same book get separate
        // files. The "rec-etag-" prefix keeps these files apart from the "rec-" body files.
        return File(bookDir(guid), "rec-etag-" + Helpers.sha256Hash(recommendations.body))
    }

    private fun recommendationsFile(
        guid: Guid,
        recommendations: RecommendationsRequests
    ): File {
        return File(bookDir(guid), "rec-" + Helpers.sha256Hash(recommendations.body))
    }

    private fun bookDir(guid: Guid): File {
        // Keeping one directory per guid lets removeCachedItems drop everything cached for a book
        // with a single delete.
        return File(cacheDir, guid.toString())
    }
}
