/*
 * Process-wide registry of shared services that other code fills in and reads. Most entries are
 * wrapper objects; only async and static are plain fields. Assigning async also pushes the value,
 * wrapped in Optional, into asyncWrapper. asyncSingle and asyncOptionalSingle derive their results
 * from that wrapper, so they depend on async being assigned. static is lateinit and must be set
 * before any read.
 */
package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.rxjava.Single

import kotlinx.coroutines.CoroutineScope

import org.chromium.net.CronetEngine

object Provider {
    /**
     * The setter keeps the field and asyncWrapper in step; assigning null pushes an empty
     * Optional.
     */
    var async: AsyncProvider? = null
        set(value) {
            field = value
            asyncWrapper.update(Optional(value))
        }

    /**
     * Reading before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var static: StaticProvider

    val adManager = ProviderSingleWrapper<AdManager>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()
    val sharedCronetEngine = ProviderSingleWrapper<CronetEngine>()
    val picasso = ProviderSingleWrapper<PicassoProvider>()
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()
    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()
    val newsArticleOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()
    val fragmentPresenter = ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val purchaseFlowViewPresenterFactory = ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()

    val libraryViewController = ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()

    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()

    /**
     * Holds Optional rather than the provider itself, so the async setter can also record a null
     * value.
     */
    val asyncWrapper = ProviderCurrentValueWrapper<Optional<AsyncProvider>>()

    /* Accessors: */

    fun <T> asyncOptionalSingle(block: (AsyncProvider) -> T): Single<Optional<T>> {
        // Wraps the block's result in Optional, so a block returning null still produces a value;
        // asyncSingle below passes the result through unwrapped.
        return asyncWrapper.nonNullSingle().map { Optional(block(it)) }
    }
    
    fun <T> asyncSingle(block: (AsyncProvider) -> T): Single<T> {
        return asyncWrapper.nonNullSingle().map(block)
    }
}
