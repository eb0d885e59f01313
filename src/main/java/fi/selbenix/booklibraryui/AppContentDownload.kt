/*
 * Runs the ratings refresh and the app-content composition fetch side by side, and reports only
 * whether the compositions became available. The composition branch turns a missing config, an
 * empty name list or a failed fetch into UNAVAILABLE instead of an error. The ratings branch
 * reports FAILED when there is no connection or no provider. The zipped result waits for both
 * branches, even though the ratings result is then discarded.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single

class AppContentDownload(
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    private val networkStateProvider: NetworkStateProvider,
    private val appconfigStore: AppconfigStore<BooksConfig>,
    private val extraCompositions: () -> Collection<String>,
) {
    enum class CompositionAvailability {
        AVAILABLE,
        UNAVAILABLE,
    }

    private fun downloadAppconfigCompositions(): Single<CompositionAvailability> {
        // The appconfig is read when this method is called, not when the returned Single is
        // subscribed. Without an appconfig, or without its composition list, nothing is fetched.
        val appconfig = appconfigStore.appconfig ?: return Single.just(CompositionAvailability.UNAVAILABLE)
        val compositions = appconfig.appContentCompositions ?: return Single.just(CompositionAvailability.UNAVAILABLE)
        // Extra compositions are added only when the appconfig has a composition list. For
        // example, an empty config list plus two extras still gives two names to fetch.
        val allCompositions = compositions + extraCompositions()
        if (allCompositions.isEmpty()) {
            return Single.just(CompositionAvailability.UNAVAILABLE)
        } else {
            // The fetch starts only on subscription, and its outcome is always delivered as a
            // success value, so this Single does not error.
            return Single.create { emitter ->
                compositionProvider.single
                    // A failed fetch is treated as if the compositions are not available.
                    .flatMap { compositionProvider -> compositionProvider.fetchCompositions(allCompositions) }
                    .subscribeBy(
                        onSuccess = { emitter.onSuccessIfNotDisposed(CompositionAvailability.AVAILABLE) },
                        onError = { emitter.onSuccessIfNotDisposed(CompositionAvailability.UNAVAILABLE) },
                    )
            }
        }
    }

    /**
     * When offline, emits FAILED without asking the provider. Otherwise it emits the refresh
     * result, or FAILED when the Optional holds no provider.
     */
    private fun downloadRatings(): Single<EtagDownload.Result> {
        return Single.create { emitter ->
            if (!networkStateProvider.isInternetConnectionAvailable) {
                Log.debug { "Not downloading ratings, no internet connection available." }
                emitter.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
                return@create
            }

            ratingsProvider.get { provider ->
                provider.value?.refresh()?.subscribeBy(onSuccess = {
                    emitter.onSuccessIfNotDisposed(it)
                }) ?: emitter.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
            }
        }
    }

    fun download(): Single<CompositionAvailability> {
        // The zip emits only after both Singles succeed, so a slow ratings refresh delays the
        // answer that map then drops.
        return Singles.zipToTuple(downloadRatings(), downloadAppconfigCompositions())
            .map { it.second }
    }
}
