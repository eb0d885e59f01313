/*
 * A process-wide registry that hands shared library components to the UI code through fixed
 * properties on a single object. Most entries are wrapper slots, typed ProviderSingleWrapper or
 * ProviderCurrentValueWrapper, that start empty here and are filled by callers through the
 * wrappers themselves. The rest are plain properties that only configure assigns: a few are
 * required (lateinit) and a few are optional (nullable). configure must run before any code reads
 * tokenProvider, analyticsLogger or bookLoadingController. configure also fills the
 * bindingOverrideAdapterFactory slot, so it is the one wrapper filled by this object's own code.
 */
package fi.selbenix.booklibraryui

import androidx.media3.datasource.DataSource

import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore
import fi.selbenix.booklibraryui.audiobooks.DrmSessionManagerFactory
import fi.selbenix.booklibraryui.audiobooks.MediaItemProvider
import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore
import fi.selbenix.booklibraryui.audiobooks.PlayingNotificationBuilder
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.ColorStateListProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.ItemProvider
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

/**
 * As a Kotlin object this has exactly one instance, so every property below is shared state for
 * all readers in the process rather than per screen or per call.
 */
public object Provider {

    /**
     * These four point straight at Kotlin singleton objects, so they are usable immediately, with
     * no configure call or wrapper lookup.
     */
    public val colorProvider: ColorProvider = ColorProvider
    public val fontProvider: FontProvider = FontProvider
    public val colorStateListProvider: ColorStateListProvider = ColorStateListProvider
    public val drawableProvider: DrawableProvider = DrawableProvider

    /**
     * Except bookLibraryAppconfig, every slot from here down is a ProviderSingleWrapper created
     * empty. Only bindingOverrideAdapterFactory is set by this object's code, so any other slot
     * holds only what a caller has put into it.
     */
    public val bookLibraryController: ProviderSingleWrapper<BookLibraryController> =
        ProviderSingleWrapper()
    public val bookPositions: ProviderSingleWrapper<BookPositions> = ProviderSingleWrapper()
    /**
     * Optional in the type argument lets a slot be filled with an explicit absent value, as
     * opposed to never being filled at all.
     */
    public val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> =
        ProviderSingleWrapper()
    public val bookEventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> =
        ProviderSingleWrapper()
    public val readingListController: ProviderSingleWrapper<ReadingListController> =
        ProviderSingleWrapper()
    public val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> =
        ProviderSingleWrapper()
    public val lastAccessedStore: ProviderSingleWrapper<LastAccessedStore> =
        ProviderSingleWrapper()
    public val positionSyncService: ProviderSingleWrapper<Optional<PositionSyncService>> =
        ProviderSingleWrapper()
    public val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> =
        ProviderSingleWrapper()
    public val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> =
        ProviderSingleWrapper()
    public val libraryFilterController: ProviderSingleWrapper<LibraryFilterController> =
        ProviderSingleWrapper()
    /**
     * This is the only slot built as a ProviderCurrentValueWrapper instead of a
     * ProviderSingleWrapper, so code that reads it goes through a different wrapper API than for
     * the other slots.
     */
    public val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> =
        ProviderCurrentValueWrapper()
    public val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> =
        ProviderSingleWrapper()
    public val bookMetadataProvider: ProviderSingleWrapper<BookMetadataProvider> =
        ProviderSingleWrapper()
    public val relatedItemsProcessor: ProviderSingleWrapper<Optional<RelatedItemsProcessor>> =
        ProviderSingleWrapper()
    public val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> =
        ProviderSingleWrapper()
    public val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> =
        ProviderSingleWrapper()
    public val itemProvider: ProviderSingleWrapper<ItemProvider> =
        ProviderSingleWrapper()
    public val bookOpening: ProviderSingleWrapper<Optional<BookOpening>> =
        ProviderSingleWrapper()
    public val reviewPrompt: ProviderSingleWrapper<Optional<ReviewPrompt>> =
        ProviderSingleWrapper()
    public val appconfigStore: ProviderSingleWrapper<AppconfigStore<BooksConfig>> =
        ProviderSingleWrapper()
    public val compositionProvider: ProviderSingleWrapper<CompositionProvider> =
        ProviderSingleWrapper()
    public val searchResultsProvider: ProviderSingleWrapper<SearchResultsProvider> =
        ProviderSingleWrapper()
    public val appContentProvider: ProviderSingleWrapper<AppContentProvider> =
        ProviderSingleWrapper()
    public val bookLibrary: ProviderSingleWrapper<BookLibrary> =
        ProviderSingleWrapper()
    public val podcastProvider: ProviderSingleWrapper<Optional<PodcastProvider>> =
        ProviderSingleWrapper()
    public val coverImageLoading: ProviderSingleWrapper<CoverImageLoading> =
        ProviderSingleWrapper()
    /**
     * This slot, offlineLicenseStore and playingNotificationBuilder take a nullable type argument
     * instead of Optional, so their readers check for null rather than unwrapping an Optional.
     */
    public val editionsEventLogger: ProviderSingleWrapper<EditionsEventLogger?> =
        ProviderSingleWrapper()
    public val bindingOverrideAdapterFactory: ProviderSingleWrapper<BindingOverrideAdapterFactoryImpl> =
        ProviderSingleWrapper()
    public val audiobookLibrary: ProviderSingleWrapper<AudiobookLibrary> =
        ProviderSingleWrapper()
    public val cacheDataSourceFactory: ProviderSingleWrapper<DataSource.Factory> =
        ProviderSingleWrapper()
    public val mediaItemProvider: ProviderSingleWrapper<MediaItemProvider> =
        ProviderSingleWrapper()
    public val offlineLicenseStore: ProviderSingleWrapper<OfflineLicenseStore?> =
        ProviderSingleWrapper()
    public val drmSessionManagerFactory: ProviderSingleWrapper<DrmSessionManagerFactory> =
        ProviderSingleWrapper()
    public val coverImageStore: ProviderSingleWrapper<CoverImageStore> =
        ProviderSingleWrapper()
    public val playingNotificationBuilder: ProviderSingleWrapper<PlayingNotificationBuilder?> =
        ProviderSingleWrapper()

    /**
     * lateinit with a private setter means only configure can assign this. Reading it before
     * configure has run throws UninitializedPropertyAccessException, and the same holds for
     * bookLoadingController and tokenProvider.
     */
    public lateinit var analyticsLogger: AnalyticsLogger
        private set
    public lateinit var bookLoadingController: BookLoadingController
        private set
    public lateinit var tokenProvider: TokenProvider
        private set
    /**
     * Nullable and initially null, this stays null unless configure receives a value. Readers must
     * handle null for this and the next three properties.
     */
    public var articleOpener: ArticleOpener? = null
        private set
    public var navigationDelegate: LibraryNavigationDelegate? = null
        private set
    public var coverOverlayProvider: BookCoverOverlayProvider? = null
        private set
    public var categoryListIconProvider: CategoryListIconProvider? = null
        private set

    /**
     * Every call assigns all seven properties and refills the adapter-factory slot. A later call
     * that omits an optional argument therefore resets that property to null, instead of keeping
     * the earlier value.
     */
    public fun configure(
        tokenProvider: TokenProvider,
        analyticsLogger: AnalyticsLogger,
        bookLoadingController: BookLoadingController,
        articleOpener: ArticleOpener? = null,
        navigationDelegate: LibraryNavigationDelegate? = null,
        coverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
    ) {
        // The Provider prefix is required because each parameter shadows the property of the same
        // name; without it these lines would assign to the read-only parameters and not compile.
        Provider.tokenProvider = tokenProvider
        Provider.analyticsLogger = analyticsLogger
        Provider.bookLoadingController = bookLoadingController
        Provider.articleOpener = articleOpener
        Provider.navigationDelegate = navigationDelegate
        Provider.coverOverlayProvider = coverOverlayProvider
        Provider.categoryListIconProvider = categoryListIconProvider

        // The slot always receives a BindingOverrideAdapterFactoryImpl, even when the caller
        // passes null. So after configure, this slot is populated whether or not an override
        // factory was supplied.
        Provider.bindingOverrideAdapterFactory.set(
            BindingOverrideAdapterFactoryImpl(bindingOverrideAdapterFactory)
        )
    }
}
