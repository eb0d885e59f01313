/*
 * Builds the view model for a composition and later adds recommendations that have been resolved
 * to book metadata. Each call emits a model without recommendations into a new BehaviorSubject
 * straight away. It then fetches recommendations, finds their metadata in the composition or else
 * from the content provider, and emits a second model if any list is non-empty. The latest subject
 * and a waiting flag are kept across calls, so a repeat call with an equal model while its fetch
 * is pending gets the existing subject.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

public class CompositionViewModelProvider {
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider
    private val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> = Provider.recommendationsFetch

    /**
     * Subject from the most recent call; read by the viewModel property and by the reuse check.
     */
    private var latestViewModel: BehaviorSubject<CompositionViewModel>? = null
    /**
     * Set just before each fetch and cleared in the subscriber whether the fetch succeeds or
     * fails.
     */
    private var waitingForRecommendations = false

    public fun viewModel(compositionModel: CompositionModel, showHidden: Boolean = false, showLocked: Boolean = false): CurrentValueObservable<CompositionViewModel> {
        val compositionViewModel = CompositionViewModel.fromComposition(compositionModel, showHidden = showHidden, showLocked = showLocked)

        // If the same composition is still waiting for its recommendations,
        // reuse the previous result
        if (
            latestViewModel != null &&
            waitingForRecommendations &&
            compositionViewModel.composition == latestViewModel?.value?.composition &&
            compositionViewModel == latestViewModel?.value
        ) return CurrentValueObservable(latestViewModel!!)

        val result = BehaviorSubject.create<CompositionViewModel>()
        latestViewModel = result

        // Observers get a value at once; the version with recommendations, if any, replaces it
        // later.
        result.onNext(compositionViewModel)

        waitingForRecommendations = true
        fetchRecommendations(compositionViewModel.composition.members)
            .flatMap { recommendations: Map<CompositionMember, RecommendationsResult> ->
                recommendationsWithMetadata(recommendations, compositionModel)
            }
            .subscribe { recommendations, maybeTooks ->
                waitingForRecommendations = false
                // False when the map is null (the chain failed) or every list is empty, so in both
                // cases the first model stays current.
                if (recommendations.hasRecommendations()) {
                    result.onNext(CompositionViewModel.fromComposition(compositionModel, recommendations, showHidden = showHidden, showLocked = showLocked))
                } else if (maybeTooks is CompositionRecommendationsFetch.NoRequestsException) {
                    Log.debug { "no recommendations requests" }
                } else if (maybeTooks != null) {
                    Log.warn(maybeTooks)
                }
            }.ignoreDisposable()

        return CurrentValueObservable(result)
    }

    public val viewModel: CompositionViewModel?
        get() = latestViewModel?.value

    /**
     * Accepts null because the subscriber receives a null map when the chain fails.
     */
    private fun Map<CompositionMember, List<RecommendationsWithMetadata>>?.hasRecommendations(): Boolean {
        return this?.values?.any { it.isNotEmpty() } ?: false
    }

    private fun fetchRecommendations(members: List<CompositionMember>): Single<Map<CompositionMember, RecommendationsResult>> {
        // With no fetcher available this resolves to an empty map, so no second model is emitted.
        return recommendationsFetch.single.flatMap { optional ->
            optional.value?.fetchRecommendations(members) ?: Single.just<Map<CompositionMember, RecommendationsResult>>(emptyMap())
        }
    }

    private fun recommendationsWithMetadata(
        recommendations: Map<CompositionMember, RecommendationsResult>,
        model: CompositionModel,
    ): Single<Map<CompositionMember, List<RecommendationsWithMetadata>>> {
        // Gathers every recommended id across all members and titled groups without duplicates,
        // e.g. groups [a,b] and [b,c] give [a,b,c].
        val allIds: List<Guid> = recommendations.values.flatMap { it.recommendations }.flatMap { it.recommendations }.distinct()
        val booksInComposition = model.books(allIds)
        val alreadyFetchedIds = booksInComposition.flatMap { it.guids() }
        // Only ids whose metadata is not already in the composition are requested from the content
        // provider.
        val unfetchedIds = allIds - alreadyFetchedIds.toSet()

        Log.debug { "Metadata found in composition: ${booksInComposition.size}" }
        Log.debug { "Remaining ids to fetch: ${unfetchedIds.size}" }

        return appContentProvider.single
            .flatMap { provider -> provider.itemMetadata(unfetchedIds) }
            .map { recommendedMetadata -> mergeMetadataToList(recommendedMetadata) }
            .map { metadata ->
                (booksInComposition + metadata).associateBy { it.guid }
            }
            .map { metadataOfIds ->
                recommendations.mapValues { entry ->
                    entry.value.recommendations.map { recommendations ->
                        RecommendationsWithMetadata(
                            title = recommendations.title,
                            recommendations = recommendations.recommendations.mapNotNull { metadataOfIds[it] },
                        )
                    }
                }
            }
    }
}
