/*
 * Sets up and runs a book library inside a host app. One controller instance builds the library's
 * services, publishes them through the shared Provider registry, and hosts the library UI through
 * a view controller. The constructor registers the instance and the services that need no
 * configuration. start() applies any cached appconfig, loads the library and calls refreshContent,
 * which downloads the appconfig and, in its callback, configures the config-driven services before
 * downloading app content whose outcome sets ContentState. Most configure steps build their
 * service once and on later runs either return or only pass on a new URL.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.BookLibraryAnalytics
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventForwarder
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.ColorStateListProvider
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.binding.DefaultFontProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.EpubPositionProvider
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.feed.RecommendationsSerializer
import fi.selbenix.booklibraryui.feed.RemoteMetadataProvider
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.imageloading.createPicasso
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.library.LocalItemStore
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.ItemProvider
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsDiskStore
import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking
import fi.selbenix.booklibraryui.playlists.TrackMetadataNetworking
import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.booklibraryui.position.MediaTypeSerialization
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.booklibraryui.position.PositionSyncDelay
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.readinglist.ReadingListHostStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.Scopes
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.DateFormatFactory
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.Executor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

/**
 * Opens the fragment in the shown library's current tab from any caller. It waits on the main
 * scope for the controller to be registered, and does nothing if that wait yields no value or no
 * library view is shown. The returned Job can be cancelled to drop the request.
 */
public fun openFragmentInCurrentBookLibraryTab(fragment: Fragment): Job =
    Scopes.main.launch {
        Provider.bookLibraryController.single.valueResult().getOrNull()?.openFragmentInCurrentTab(fragment)
    }


/**
 * Construct only once per process, because the init block throws AssertionError on a second
 * instance. Nullable parameters fall back to defaults: networking comes from the ad manager unless
 * a debug one is given, and the reading list host defaults to DefaultReadingListHost. Fonts
 * default to DefaultFontProvider, and colours stay on the resource defaults when no provider is
 * given.
 */
class BookLibraryController(
    private val context: Context,
    private val extraCompositions: Collection<String> = emptyList(),
    adManager: AdManager,
    tokenProvider: TokenProvider,
    editionsBooksContext: EditionsBooksContext? = null,
    bookOpening: BookOpening? = null,
    readingListHost: ReadingListHost? = null,
    articleOpener: ArticleOpener? = null,
    navigationDelegate: LibraryNavigationDelegate? = null,
    coverOverlayProvider: BookCoverOverlayProvider? = null,
    categoryListIconProvider: CategoryListIconProvider? = null,
    bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
    fontProvider: DataBindingValueProvider.Fonts? = null,
    colorProvider: DataBindingValueProvider.Colors? = null,
    debugAppdataNetworking: AppdataNetworking? = null,
    private val analyticsEventListener: BooksAnalyticsEventListener? = null
) {

    /**
     * Holds the analytics logger once configureEventLogging has run after an appconfig is
     * available; until then it is unset.
     */
    val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> =
        Provider.eventLogger

    /**
     * Registered as an audiobook player event listener in init; its state stream drives the
     * miniplayer of a shown library.
     */
    val audioPlayerGateway: AudioPlayerGateway =
        AudioPlayerGateway(this@BookLibraryController)
    /**
     * Tracks whether library content is waiting, ready or failed. refreshContent,
     * checkBooksFeedState and openDetailView change or read it, and the view controller receives
     * it.
     */
    private val contentState = ContentState()
    /**
     * Wraps the host's token provider so updateTokenProvider can swap the provider underneath. The
     * library, book loading and the Provider registry receive this wrapper, not the host's object.
     */
    private val tokenProvider = UpdatableUiTokenProvider(tokenProvider)

    /**
     * The UI executor serves callbacks, and the fs executor below runs disk work for the stores
     * built here.
     */
    private val mainExecutor: Executor = ExecutorPool.uiExecutor
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Subscriptions that last as long as the controller; view-bound ones go into
     * viewLifecycleDisposeBag, which onDestroyView clears.
     */
    private val libraryLifecycleDisposeBag = CompositeDisposable()
    private val viewLifecycleDisposeBag = CompositeDisposable()

    /**
     * Emits when checkForReviewPrompt finds an opportune moment; it is exposed read-only as
     * opportuneMomentForReviewPrompt.
     */
    private val reviewPromptPublisher: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Emits after each app content download that finds the composition available;
     * BookLibraryCategories listens to it.
     */
    private val appContentUpdatedPublisher: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Has no replay, so updateActionBars reaches only collectors present at the time of the emit.
     */
    private val actionBarUpdatedPublisher = MutableSharedFlow<Unit>()

    val opportuneMomentForReviewPrompt: Observable<Unit> = reviewPromptPublisher
    internal val actionBarUpdated: SharedFlow<Unit> = actionBarUpdatedPublisher.asSharedFlow()

    private val appdataNetworking: AppdataNetworking
    private val preferences: SharedPreferences
    private val legacyPreferences: SharedPreferences
    /**
     * Forwards app foreground and background transitions to onAppToForeground and
     * onAppToBackground.
     */
    private val applicationLifecycle: ApplicationLifecycle
    private val networkStateProvider: NetworkStateProvider
    /**
     * Lives under filesDir, so Android's cache trimming does not remove the metadata, podcast and
     * recommendation caches kept below it.
     */
    private val cacheDir: File
    /**
     * Holds the cached and downloaded books config. appconfigDownload writes into it and the
     * configure steps read from it.
     */
    private val appconfigStore: AppconfigStore<BooksConfig>
    private val appconfigDownload: AppconfigDownload<BooksConfig>

    private val bookLibrary: BookLibrary
    private val readingListController: ReadingListController
    private val readingListHost: ReadingListHost
    /**
     * Set only when an Editions context is given; while it is null, checkAppContentState goes
     * straight to the books feed state.
     */
    private var editionsInitToken: EditionsInitToken? = null
    private val appContentDownload: AppContentDownload

    /**
     * Non-null between showLibraryInView and onDestroyView for the same activity. The view-facing
     * methods below do nothing or return defaults while it is null.
     */
    private var viewController: BookLibraryViewController? = null

    /** The host's extra compositions and those the books app config names ("extra_compositions"). */
    private val allExtraCompositions: Collection<String>
        get() = extraCompositions + Provider.bookLibraryAppconfig.value?.value?.extraCompositions.orEmpty()
    /**
     * Becomes true in the first appconfig download callback, even when the cached copy is used;
     * until then onAppToForeground returns early.
     */
    private var initialContentFetchCompleted: Boolean = false
    /**
     * Set by start. It receives the raw appconfig JSON from the cache at start and after every
     * appconfig download.
     */
    private var appconfigDataCallback: ((String) -> Unit)? = null

    init {
        // The registration check comes first, so a second construction fails before touching
        // shared providers. Setting the provider lets openFragmentInCurrentBookLibraryTab find
        // this instance.
        if (Provider.bookLibraryController.isSet) {
            throw AssertionError("Only one instance of BookLibraryController can be created during the lifetime of the hosting application")
        }
        Provider.bookLibraryController.set(this)

        // UrlProvider must be configured before UrlProvider.appconfigUrl is read for the appconfig
        // download below.
        UrlProvider.configure(context, context.packageName)
        // A debug networking object, when given, replaces the ad manager's networking for every
        // request made here.
        appdataNetworking = debugAppdataNetworking ?: AdsPrivateApi.appdataNetworking(adManager)
        preferences = context.getSharedPreferences("richie_books_prefs", Context.MODE_PRIVATE)
        // Holds the first-launch flag and backs RatingsProvider.
        legacyPreferences = AndroidVersionUtils.legacyPreferences(context)
        applicationLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() {
                this@BookLibraryController.onAppToForeground()
            }

            override fun onAppToBackground() {
                this@BookLibraryController.onAppToBackground()
            }
        })
        // Monitoring is switched off in the background and back on in the foreground.
        networkStateProvider = NetworkStateProvider(context, true)
        cacheDir = File(context.filesDir, "richie-booklibraryui")

        val appconfigPreferences = context.getSharedPreferences("richie-booklibraryui-appconfig", Context.MODE_PRIVATE)
        // The same preferences file backs both this store and the download below. The store is
        // registered in Provider.appconfigStore so other components read the same config.
        appconfigStore = AppconfigStore(BooksConfig.serializer(), appconfigPreferences, "books_config").also {
            Provider.appconfigStore.set(it)
        }
        // appdataNetworking fills two roles here. Results land in appconfigStore, and
        // refreshContent triggers each download.
        appconfigDownload = AppconfigDownload(
                UrlProvider.appconfigUrl,
                appdataNetworking,
                appdataNetworking,
                appconfigStore,
                appconfigPreferences,
                networkStateProvider
        )

        val localItemsDirectory = FileProvider.localItemDirectory(context, context.filesDir)
        val localItemStore = LocalItemStore(localItemsDirectory, GsonProvider.defaultGson, mainExecutor, backgroundExecutor)

        // BookLibraryUrlProvider reads its URLs from appconfigStore on each access, so later
        // appconfig downloads reach the library without rebuilding it.
        bookLibrary = BookLibrary(
                context = context,
                adsManager = adManager,
                editionsBooksContext = editionsBooksContext,
                urlProvider = BookLibraryUrlProvider(appconfigStore),
                tokenProvider = this.tokenProvider,
                networking = appdataNetworking,
                debugAppdataNetworking = appdataNetworking,
                coverInfoProvider = Provider.coverInfoProvider,
                localItemStore = localItemStore,
                json = JsonSerialization.default
        )

        readingListController = ReadingListController(bookLibrary)
        // A host passed in gets its store attached at once. Without one, the default host is kept
        // and the store is chosen later from the appconfig. configureReadingListSync returns early
        // once the controller has a store.
        this.readingListHost = readingListHost ?: DefaultReadingListHost(context)
        if (readingListHost != null) {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
        }

        val bookPositions = BookPositions(bookLibrary)
        // Both BookPositions and the audio player gateway listen to the same audiobook player
        // events.
        bookLibrary.addAudiobookPlayerEventListener(bookPositions)
        bookLibrary.addAudiobookPlayerEventListener(audioPlayerGateway)

        // Shared by book loading and the library filter, and through the Provider registry by
        // playlists.
        val lastAccessedStore = LastAccessedStore(context)

        val libraryEventLogger = editionsBooksContext?.eventLogger

        // Book opening goes through BookOpeningAccessCheck, built from networking, network state
        // and the appconfig store. The Editions logger is null without an Editions context.
        val bookLoadingController = BookLoadingController(
            bookLibrary,
            this.tokenProvider,
            bookOpening,
            readingListController,
            lastAccessedStore,
            BookOpeningAccessCheck(appdataNetworking, appdataNetworking, networkStateProvider, appconfigStore),
            libraryEventLogger
        )
        // AnalyticsLogger gets the appContentProvider wrapper, which configureContentProviders
        // fills only after an appconfig is available.
        val analyticsLogger = AnalyticsLogger(Provider.appContentProvider)
        bookLibrary.addBooksAnalyticsListener(analyticsLogger)

        // Only subscribes here. The filter controller is built once the read books list store, app
        // content provider and book positions are all in the registry. Book positions are
        // registered later in this block, and the others after the appconfig arrives.
        configureLibraryFilterController(context, readingListController, lastAccessedStore)

        // An Editions context supplies the init token that checkAppContentState waits on, and the
        // event logger used by read-book completion and analytics attributes.
        editionsBooksContext?.let {
            editionsInitToken = editionsBooksContext.initToken
            Provider.editionsEventLogger.set(editionsBooksContext.eventLogger)
        }

        configureResourceProviders(context, fontProvider, colorProvider)

        // Passing a lambda makes each download read the extra compositions as they are at that
        // moment, including those from a later appconfig.
        appContentDownload = AppContentDownload(
            Provider.ratingsProvider,
            Provider.compositionProvider,
            networkStateProvider,
            appconfigStore,
            { allExtraCompositions }
        )

        // The same BookLibrary object, registered below as Provider.bookLibrary and used for item
        // lookups.
        val categories = bookLibrary
        // The "_categories" and "_music" entries of the extra compositions switch on extra compositions
        // for categories and music.
        Provider.bookLibraryCategories.set(BookLibraryCategories({ allExtraCompositions.contains("_categories") }, Provider.compositionProvider, appContentUpdatedPublisher))

        // These registrations let the later configure steps, which return early without them, find
        // the library and its helpers.
        Provider.lastAccessedStore.set(lastAccessedStore)
        Provider.bookPositions.set(bookPositions)
        // Wrapped in Optional so the provider is set even without a BookOpening;
        // configurePlaylists reads its value.
        Provider.bookOpening.set(Optional(bookOpening))
        Provider.bookLibrary.set(categories)

        // List covers use the shown view's default cover size, or else a square of the small list
        // item width. For a dimension of 120 px, that square is IntSize(120, 120).
        Provider.coverInfoProvider.set(
            CoverInfoProvider(
                appContentProvider = Provider.appContentProvider,
                listCoverSize = {
                    viewController?.uiConfiguration?.defaultCoverSize ?: context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small).let {
                        IntSize(it, it)
                    }
                }
            )
        )

        // Item lookups search the library and the playlist store wrapper, which configurePlaylists
        // fills later.
        Provider.itemProvider.set(ItemProvider(categories, Provider.playlistStore))

        Provider.readingListController.set(readingListController)

        Provider.configure(
            tokenProvider = this.tokenProvider,
            analyticsLogger = analyticsLogger,
            bookLoadingController = bookLoadingController,
            articleOpener = articleOpener,
            navigationDelegate = navigationDelegate,
            coverOverlayProvider = coverOverlayProvider,
            categoryListIconProvider = categoryListIconProvider,
            bindingOverrideAdapterFactory = bindingOverrideAdapterFactory
        )
    }

    /**
     * With an Editions token, the outcome waits on its init completion. WAITING only logs and
     * keeps the subscription for a later emission. FAILED reports a failed fetch when the
     * appconfig has the required Editions properties, and otherwise defers to the books feed.
     * COMPLETED defers to the books feed. Without a token, the books feed state applies at once.
     * Each call adds another subscription to the library dispose bag.
     */
    private fun checkAppContentState(state: ContentState.State) {
        val initCompleted = editionsInitToken?.initCompleted

        initCompleted?.subscribeBy(onNext = { initCompletion ->
            when (initCompletion) {
                EditionsInitToken.InitCompletion.WAITING -> {
                    Log.debug { "Waiting for Editions init." }
                }
                EditionsInitToken.InitCompletion.FAILED -> {
                    val appconfig = appconfigStore.appconfig
                    if (appconfig != null && appconfig.hasRequiredEditionsProperties) {
                        contentState.onContentFetchFailed()
                    } else {
                        checkBooksFeedState(state, this)
                    }
                }
                EditionsInitToken.InitCompletion.COMPLETED -> {
                    checkBooksFeedState(state, this)
                }
            }
        })?.disposeIn(libraryLifecycleDisposeBag) ?: checkBooksFeedState(state, this)
    }

    /**
     * Maps a feed result onto contentState. WAITING is not a valid input: it throws AssertionError
     * when hard assertions are on, and otherwise logs the error with a stack trace. Callers in
     * this class pass only READY or FAILED.
     */
    private fun checkBooksFeedState(
        state: ContentState.State,
        controller: BookLibraryController
    ) {
        when (state) {
            ContentState.State.READY -> controller.contentState.onContentReady()
            ContentState.State.FAILED -> controller.contentState.onContentFetchFailed()
            ContentState.State.WAITING -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                } else {
                    Log.error { "Assertion failure!" }
                    DebugUtils.printStackTrace(Log.Level.ERROR)
                }
            }
        }
    }

    /**
     * Once its provider is set, asks the review prompt whether now is a good moment. An empty
     * prompt counts as false, and only true emits on reviewPromptPublisher.
     */
    private fun checkForReviewPrompt() {
        Provider.reviewPrompt.single
            .flatMap { it.value?.opportuneMomentForReviewPrompt() ?: Single.just(false)}
            .subscribeBy(
                onSuccess = { result ->
                    if (result) {
                        reviewPromptPublisher.onNext(Unit)
                    }
                }
        )
    }

    /**
     * Drops cached data and library entries for guids the content provider reports as unavailable.
     * Guids that the playlist store resolves to a playlist are excluded by that playlist's guid.
     * For example, with unavailable A and B where B resolves to playlist B, only A is removed.
     * Without a playlist store, nothing is excluded.
     */
    private fun closeAndRemoveUnavailableBooks(guids: Collection<Guid>) {
        if (guids.isEmpty()) {
            return
        }
        val underlyingGuids = Provider.playlistStore.get()?.value?.let { playlistStore ->
            guids.mapNotNull { playlistStore.playlist(it)?.guid }
        } ?: emptyList()
        val guidsToRemove = guids - underlyingGuids
        Log.debug { "Removing ${guidsToRemove.size} books." }
        Provider.bookMetadataProvider.get { it.removeCachedMetadata(guidsToRemove) }
        Provider.relatedItemsProcessor.get { it.value?.removeCachedItems(guidsToRemove) }
        // Only guids that have a library book are deleted, and delete is skipped when none match.
        Provider.bookLibrary.get()?.let { bookLibrary ->
            val entries = guidsToRemove.mapNotNull { bookLibrary.book(it)?.guid }
            if (entries.isNotEmpty()) {
                bookLibrary.delete(entries)
            }
        }
    }

    /**
     * Built once, and only when the config has a composition prefix URL. Without one, the provider
     * stays unset, so configureContentProviders keeps returning early. Later prefix changes are
     * not applied to an existing provider.
     */
    private fun configureCompositionProvider(booksConfig: BooksConfig) {
        val compositionPrefixUrl = booksConfig.compositionPrefixUrl ?: return

        if (Provider.compositionProvider.isSet) {
            return
        }

        Provider.compositionProvider.set(
            CompositionProvider(
                compositionDir = FileProvider.compositionDirectory(context, context.filesDir),
                prefixUrl = compositionPrefixUrl,
                downloadFactory = appdataNetworking,
                downloadQueue = appdataNetworking,
                preferences = context.getSharedPreferences("booklibraryui_composition_etags", Context.MODE_PRIVATE),
                networkStateProvider = networkStateProvider,
                jsonSerialization = JsonSerialization.create {
                    // RecommendationsRequests is serialized with RecommendationsSerializer
                    // wherever it appears as a contextual type in composition JSON.
                    contextual(RecommendationsRequests::class, RecommendationsSerializer)
                }
            )
        )
    }

    /**
     * Builds the metadata and app content providers once, and only after
     * configureCompositionProvider has set the composition provider; refreshContent calls it first
     * for that reason. Setting appContentProvider last releases the components waiting for it,
     * such as the filter controller, recommendations and reading list validation.
     */
    private fun configureContentProviders(booksConfig: BooksConfig) {
        if (Provider.bookMetadataProvider.isSet) {
            return
        }

        val compositionProvider = Provider.compositionProvider.get() ?: return

        val bookMetadataProvider = BookMetadataProvider(
                prefixUrl = booksConfig.bookPrefixUrl,
                cacheDirectory = File(cacheDir, "metadata-2"),
                mainExecutor = mainExecutor,
                backgroundExecutor = backgroundExecutor,
                debugNetworking = appdataNetworking,
                networkStateProvider = networkStateProvider
        )
        Provider.bookMetadataProvider.set(bookMetadataProvider)

        // Music availability is fixed here from the extra compositions as they are at the time of
        // the call.
        val contentProvider = AppContentProvider(
                RemoteMetadataProvider(bookMetadataProvider),
                compositionProvider,
                musicCompositionAvailable = allExtraCompositions.contains("_music")
        )
        contentProvider.updateMusicComposition()
        // For the controller's lifetime, each batch of unavailable guids reported by the content
        // provider goes through closeAndRemoveUnavailableBooks.
        contentProvider.unavailableGuids.subscribeBy(onNext = {
            Log.debug { "Got ${it.size} unavailable guids" }
            closeAndRemoveUnavailableBooks(it)
        }).disposeIn(libraryLifecycleDisposeBag)
        Provider.appContentProvider.set(contentProvider)
    }

    /**
     * Built once. The HTTP logger exists only when the config has analytics settings, and the
     * host's listener is added through a forwarder when given. With neither, BooksMultiAnalytics
     * gets an empty set. The session starts right after registration.
     */
    private fun configureEventLogging(booksConfig: BooksConfig) {
        if (Provider.eventLogger.isSet) {
            return
        }

        val httpLogger = booksConfig.analyticsConfig?.let { config ->
            val application = context.applicationContext as Application
            // A null user agent becomes "unknown".
            val userAgent = UserAgent.getUserAgent(application) ?: "unknown"
            HttpEventLogger(
                    config,
                    null,
                    URLDownloadQueue("Event logger queue", context),
                    userAgent,
                    { null },
                    null,
                    null,
                    SharedStateStorage()
            )
        }

        val booksEventLogger = BooksMultiAnalytics(buildSet {
            httpLogger?.let { add(it) }
            analyticsEventListener?.let { add(BooksAnalyticsEventForwarder(it)) }
        }).apply {
            onCreate(context)
        }
        Provider.eventLogger.set(Optional(booksEventLogger))

        // The first-launch flag is written whether or not an HTTP logger exists. As a result, the
        // first-launch event is sent at most on the first run that reaches this point.
        if (!legacyPreferences.contains("First launch")) {
            httpLogger?.onEvent(Event.create("First launch"))
            legacyPreferences.editAndApply {
                putBoolean("First launch", true)
            }
        }

        booksEventLogger.startSession()

        // The per-book event logger is built once the metadata provider, categories and library
        // are all registered.
        Provider.let { provider ->
            Singles.zipToTuple(
                provider.bookMetadataProvider.single,
                provider.bookLibraryCategories.single,
                provider.bookLibrary.single
            ).subscribeBy(onSuccess = { (bookMetadataProvider, category, bookLibrary) ->
                val bookEventLogger = BookEventLogger(bookLibrary, booksEventLogger, bookMetadataProvider, category)
                Provider.bookEventLogger.set(Optional(bookEventLogger))
            })
        }
    }

    /**
     * The zip waits for all three providers, and the downloads-tab resource flag is read only
     * then. The subscription is not kept in a dispose bag.
     */
    private fun configureLibraryFilterController(
        context: Context,
        readingListController: ReadingListController,
        lastAccessedStore: LastAccessedStore
    ) {
        val readBooksListStore = Provider.readBooksListStore.single
        val appContentProvider = Provider.appContentProvider.single
        val bookPositions = Provider.bookPositions.single
        Single.zip(readBooksListStore, appContentProvider, bookPositions) { readingListStore, appContent, positions ->
            val showNonReadingListLibraryBooksInDownloads = context.resources.getBoolean(R.bool.booklibraryui_show_non_reading_list_downloads_in_downloaded_tab)

            Provider.libraryFilterController.set(
                LibraryFilterController(
                    readingListController,
                    lastAccessedStore,
                    readingListStore.value,
                    showNonReadingListLibraryBooksInDownloads,
                    appContent,
                    positions
                )
            )
        }.subscribeBy()
    }

    /**
     * Needs the library, cover info, last accessed store and book opening in the registry, and
     * otherwise returns without setting anything. The store is created only when both the sync and
     * track metadata URLs are present; otherwise the provider is set empty. Once set, even empty,
     * it is never rebuilt, and later calls only pass on a new sync URL. A token provider given by
     * start replaces Provider.tokenProvider.
     */
    private fun configurePlaylists(
        booksConfig: BooksConfig,
        tokenProvider: TokenProvider? = null
    ) {
        val bookLibrary = Provider.bookLibrary.get() ?: return
        val coverInfoProvider = Provider.coverInfoProvider.get() ?: return
        val lastAccessedStore = Provider.lastAccessedStore.get() ?: return
        val bookOpening = Provider.bookOpening.get() ?: return

        if (!Provider.playlistStore.isSet) {
            val syncUrl = booksConfig.playlistsSyncUrl
            val metadataUrl = booksConfig.trackMetadataUrl
            if (syncUrl != null && metadataUrl != null) {

                val gson = GsonProvider.defaultGson
                val playlistsNetworking = PlaylistsNetworking(
                        syncUrl,
                        appdataNetworking,
                        tokenProvider ?: Provider.tokenProvider,
                        TokenProvider.TokenRequestTrigger.PLAYLISTS,
                        appdataNetworking,
                        gson,
                        context.getSharedPreferences("richie-playlists", Context.MODE_PRIVATE)
                )
                val playlistsStore = PlaylistsDiskStore(
                        playlistsDirectory = FileProvider.playlistsDirectory(context, context.filesDir),
                        gson = gson,
                        mainScheduler = Schedulers.from(mainExecutor),
                        subscribeScheduler = Schedulers.from(backgroundExecutor)
                )
                val trackMetadataNetworking = TrackMetadataNetworking(
                        trackMetadataUrl = metadataUrl,
                        legacyNetworking = appdataNetworking,
                        networking = appdataNetworking,
                        tokenProvider = tokenProvider ?: Provider.tokenProvider,
                        trigger = TokenProvider.TokenRequestTrigger.PLAYLISTS,
                        gson = gson
                )
                val audiobooks = PlaylistsAudiobooksGateway(
                        bookLibrary.audiobookLibrary,
                        trackMetadataNetworking,
                        coverInfoProvider,
                        lastAccessedStore,
                        bookOpening.value,
                        networkStateProvider
                )

                val playlistStore = PlaylistStore(playlistsNetworking, playlistsStore, audiobooks).also {
                    it.load()
                }
                Provider.playlistStore.set(Optional(playlistStore))
            } else {
                Provider.playlistStore.set(Optional(null))
            }
        } else {
            val syncUrl = booksConfig.playlistsSyncUrl
            if (syncUrl != null) {
                // An existing store takes only the new sync URL; its track metadata URL stays as
                // built.
                Provider.playlistStore.get { it.value?.updatePrefixUrl(syncUrl) }
            }
        }
    }

    /**
     * Built once. Without a podcast prefix URL, the provider is set empty so it still counts as
     * set.
     */
    private fun configurePodcastProvider(booksConfig: BooksConfig) {
        if (Provider.podcastProvider.isSet) {
            return
        }
        val podcastPrefixUrl = booksConfig.podcastPrefixUrl
        if (podcastPrefixUrl != null) {
            val podcastProvider = PodcastProvider(
                cacheDirectory = File(cacheDir, "podcasts-metadata"),
                prefixUrl = podcastPrefixUrl,
                debugNetworking = appdataNetworking,
                networking = appdataNetworking,
                etagSettings = context.getSharedPreferences("podcast_etags", Context.MODE_PRIVATE),
                networkStateProvider = networkStateProvider,
                json = JsonSerialization.default,
                mainExecutor = mainExecutor
            )
            Provider.podcastProvider.set(Optional(podcastProvider))
        } else {
            Provider.podcastProvider.set(Optional.empty())
        }
    }

    /**
     * Without a reading position sync URL, the provider is set empty and nothing is built. An
     * existing service gets only the new URL, which lands in networking.baseURL. Otherwise, once
     * the library is registered, this builds networking, a disk-backed local store and a reducer
     * store. It then wires the library's reading and listening positions to the service, registers
     * it and starts it.
     */
    private fun configurePositionSync(
        booksConfig: BooksConfig,
        tokenProvider: TokenProvider? = null
    ) {
        val readingPositionSyncUrl = booksConfig.readingPositionSyncUrl
        if (readingPositionSyncUrl == null) {
            Provider.positionSyncService.set(Optional(null))
            Provider.positionSyncService.get { it.value?.onDestroy() }
            return
        }

        if (Provider.positionSyncService.isSet) {
            Provider.positionSyncService.get { it.value?.updateUrl?.invoke(readingPositionSyncUrl) }
            return
        }

        val bookLibrary = Provider.bookLibrary.get() ?: return

        // Dates are parsed with four formats listed in this order, and MediaType has its own
        // serializer.
        val gson = GsonProvider.defaultGson.newBuilder()
            .registerTypeAdapter(Date::class.java, DateParser(listOf(*DateFormatFactory.millisecondsWithZDateFormat().let { arrayOf(it, DateFormatFactory.booksJsonDateFormat(), DateFormatFactory.readingListDateFormat(), DateFormatFactory.readingListFallbackDateFormat()) }).toList()))
            .registerTypeAdapter(MediaType::class.java, MediaTypeSerialization())
            .create()

        val networking = PositionSyncNetworking(
                readingPositionSyncUrl,
                appdataNetworking,
                appdataNetworking,
                gson,
                tokenProvider ?: Provider.tokenProvider
        )

        val reducerContext = PositionSyncReducerContext(
                delay = PositionSyncDelay(),
                localStore = PositionSyncLocalStore(
                        fsExecutor = ExecutorPool.fsExecutor,
                        stateFile = FileProvider.readingPositionStateFile(context, context.filesDir),
                        serverStateFile = FileProvider.readingPositionServerStateFile(context, context.filesDir),
                        gson = gson,
                        uiExecutor = ExecutorPool.uiExecutor
                ),
                uiExecutor = ExecutorPool.uiExecutor,
                networking = networking
        )

        // The reducer store starts from a default PositionSyncState and uses the main looper as
        // its UI looper.
        val store = ReducerStore(
                initialState = PositionSyncState(),
                reducer = Reducer(reducerContext::reduce),
                uiLooper = Looper.getMainLooper()
        )

        val positionSyncService = PositionSyncService(
                eventProvider = PositionEventBridge(bookLibrary),
                store = store,
                updateUrl = { networking.baseURL = it }
        )
        // The service is hooked into the library before it is registered and started.
        bookLibrary.setSyncedReadingPositionProvider(
                EpubPositionProvider(positionSyncService))
        bookLibrary.setSyncedAudioPositionController(ListeningPositionController(bookLibrary))
        Provider.positionSyncService.set(Optional(positionSyncService))
        positionSyncService.start()
    }

    /**
     * Creates the provider once after the library is registered, empty when the config has no
     * ratings prefix URL. On every call that has a prefix URL, that URL is passed to the provider.
     */
    private fun configureRatingsProvider(booksConfig: BooksConfig) {
        val ratingsPrefixUrl = booksConfig.ratingsPrefixUrl

        if (!Provider.ratingsProvider.isSet) {
            Provider.bookLibrary.single.subscribeBy(onSuccess = {bookLibrary ->
                Provider.ratingsProvider.set(Optional(if (ratingsPrefixUrl != null) {
                    RatingsProvider(context,
                        appdataNetworking,
                        appdataNetworking,
                        legacyPreferences,
                        Provider.tokenProvider,
                        GsonProvider.defaultGson,
                        backgroundExecutor,
                        mainExecutor,
                        bookLibrary)
                } else {
                    null
                }))
            })
        }

        ratingsPrefixUrl?.let {
            Provider.ratingsProvider.get { it.value?.setPrefixUrl(ratingsPrefixUrl) }
        }
    }

    /**
     * Built once. With a sync URL, it builds networking, disk stores for server items and events,
     * and the store. A completion listener watches player and analytics events, plus Editions
     * completions when an Editions logger is registered. Every store change notifies library
     * listeners, and every change after the first also checks for a review prompt. Without a URL,
     * the provider is set empty.
     */
    private fun configureReadBooksListSync(
        booksConfig: BooksConfig,
        tokenProvider: TokenProvider? = null
    ) {
        if (Provider.readBooksListStore.isSet) {
            return
        }

        val readBooksListSyncUrl = booksConfig.readBooksListSyncUrl
        if (readBooksListSyncUrl != null) {
            val gson = GsonProvider.defaultGson
            val networking = ReadingListSyncNetworking(
                    prefixUrl = readBooksListSyncUrl,
                    legacyNetworking = appdataNetworking,
                    tokenProvider = tokenProvider ?: Provider.tokenProvider,
                    trigger = TokenProvider.TokenRequestTrigger.READ_BOOKS_LIST_SYNC,
                    networking = appdataNetworking,
                    gson = gson
            )
            val serverStore = ReadingListSyncServerDiskStore(
                    FileProvider.readBooksListItemsFile(context, context.filesDir),
                    gson = gson,
                    subscribeExecutor = backgroundExecutor,
                    notifyExecutor = mainExecutor
            )
            val eventStore = ReadingListEventStore(
                    FileProvider.readBooksListEventsFile(context, context.filesDir),
                    gson = gson,
                    subscribeExecutor = backgroundExecutor,
                    notifyExecutor = mainExecutor
            )
            val store = ReadBooksListStore(networking, serverStore, eventStore)
            val library = Provider.bookLibrary.get()
            val editionsCompletionObservable = Provider.editionsEventLogger.get()?.didCompleteEdition
            val bookCompletionListener = BookCompletionListener(store, editionsCompletionObservable)
            library?.addAudiobookPlayerEventListener(bookCompletionListener)
            library?.addBooksAnalyticsListener(bookCompletionListener)
            // Nested so that library listeners are notified through the registered library
            // provider.
            store.didChange.subscribeBy(onNext = {
                Provider.bookLibrary.single.subscribeBy(onSuccess = { bookLibrary ->
                    bookLibrary.notifyListenersOnLibraryUpdated()
                }).disposeIn(libraryLifecycleDisposeBag)
            }).disposeIn(libraryLifecycleDisposeBag)
            store.didChange.skip(1).subscribeBy(onNext = {
                checkForReviewPrompt()
            }).disposeIn(libraryLifecycleDisposeBag)
            Provider.readBooksListStore.set(Optional(store))
        } else {
            Provider.readBooksListStore.set(Optional(null))
        }
    }

    /**
     * Each network update of the reading list fetches metadata for the reported items from the
     * network through the app content provider; the result is only logged.
     */
    private fun configureReadingListContentsValidation(service: ReadingListSyncService) {
        service.didPerformNetworkUpdate.flatMap {
            Provider.appContentProvider.single.flatMap { provider ->
                provider.itemMetadata(it, SourcePreference.NETWORK)
            }.toObservable()
        }.subscribeBy(onNext = {
            Log.debug { "Reading list validation performed" }
        }).disposeIn(libraryLifecycleDisposeBag)
    }

    /**
     * Returns once the controller already has a store. With a sync URL, the reading list syncs
     * through ReadingListSyncService around the host, with contents validation wired before the
     * store is attached. Otherwise, the host's own store is used.
     */
    private fun configureReadingListSync(
        booksConfig: BooksConfig,
        tokenProvider: TokenProvider? = null
    ) {
        if (readingListController.hasReadingListStore) {
            return
        }

        val readingListSyncUrl = booksConfig.readingListSyncUrl
        if (readingListSyncUrl != null) {
            val gson = GsonProvider.defaultGson
            val networking = ReadingListSyncNetworking(
                    readingListSyncUrl,
                    appdataNetworking,
                    tokenProvider ?: Provider.tokenProvider,
                    TokenProvider.TokenRequestTrigger.READING_LIST_SYNC,
                    appdataNetworking,
                    gson
            )
            val serverStore = ReadingListSyncServerDiskStore(
                    FileProvider.readingListItemsFile(context, context.filesDir),
                    gson = gson,
                    subscribeExecutor = backgroundExecutor,
                    notifyExecutor = mainExecutor
            )
            val eventStore = ReadingListEventStore(
                    FileProvider.readingListEventsFile(context, context.filesDir),
                    gson = gson,
                    subscribeExecutor = backgroundExecutor,
                    notifyExecutor = mainExecutor
            )
            val service = ReadingListSyncService(
                    networking,
                    serverStore,
                    eventStore,
                    readingListHost
            )
            configureReadingListContentsValidation(service)
            readingListController.setReadingListStore(service)
        } else {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
        }
    }

    /**
     * Unlike most configure steps, this builds new instances on every appconfig. Customer
     * recommendations use detailed networking and product recommendations do not. With neither
     * URL, both providers are set empty at once; otherwise, they are set once the app content
     * provider is registered.
     */
    private fun configureRecommendations(booksConfig: BooksConfig) {
        val customerRecommendationUrl = booksConfig.customerRecommendationUrl?.let {
            recommendationsNetworking(prefixUrl = it, detailed = true)
        }
        val productRecommendationUrl = booksConfig.productRecommendationUrl?.let {
            recommendationsNetworking(prefixUrl = it, detailed = false)
        }

        // Set recommendations to null if no url is found
        if (customerRecommendationUrl == null && productRecommendationUrl == null) {
            Provider.recommendationsFetch.set(Optional(null))
            Provider.relatedItemsProcessor.set(Optional(null))
            return
        }

        // Recommendations depend on app content, so they are built only after that provider is
        // registered.
        Provider.appContentProvider.single.subscribeBy(onSuccess = { appContentProvider ->
            val recommendationsProvider = RecommendationsProvider(customerRecommendationUrl, productRecommendationUrl)
            val recommendationsFetch = CompositionRecommendationsFetch(recommendationsProvider)

            val cacheDirectory = File(cacheDir, "related-recommendations")
            val relatedItemsProcessor = RelatedItemsProcessor(recommendationsFetch, appContentProvider, cacheDirectory, mainExecutor, backgroundExecutor)

            Provider.recommendationsFetch.set(Optional(recommendationsFetch))
            Provider.relatedItemsProcessor.set(Optional(relatedItemsProcessor))
        })
    }

    /**
     * Uses Provider.tokenProvider, not a token provider passed through start.
     */
    private fun recommendationsNetworking(prefixUrl: URL, detailed: Boolean): RecommendationsNetworking {
        return RecommendationsNetworking(
                prefixUrl,
                detailed,
                appdataNetworking,
                appdataNetworking,
                Provider.tokenProvider,
                GsonProvider.defaultGson)
    }

    /**
     * Fonts get resource defaults and then the host's provider or DefaultFontProvider. Colours
     * keep resource defaults unless a provider is given. Each provider is notified after its
     * setup.
     */
    private fun configureResourceProviders(context: Context, fontProvider: DataBindingValueProvider.Fonts?, colorProvider: DataBindingValueProvider.Colors?) {
        Provider.fontProvider.also {
            it.initializeDefaultFontProvider(context)
            it.setProvider(fontProvider ?: DefaultFontProvider(context))
            it.notifyChange()
        }

        Provider.colorProvider.also {
            it.initializeDefaultColorProvider(context.resources)
            if (colorProvider != null) {
                it.setProvider(colorProvider)
            }
            it.notifyChange()
        }

        Provider.colorStateListProvider.notifyChange()

        Provider.drawableProvider.also {
            it.configure(context.resources)
            it.notifyChange()
        }
    }

    /**
     * Without a review prompt config, the provider is set empty. Otherwise, it is created once
     * with its own preferences, and later configs replace only its config. Once the provider is
     * set empty, later configs do not create one.
     */
    private fun configureReviewPrompt(context: Context, appconfig: BookLibraryAppconfig?) {
        val promptConfig = appconfig?.reviewPrompt
        if (promptConfig == null) {
            Provider.reviewPrompt.set(Optional(null))
            return
        }

        if (!Provider.reviewPrompt.isSet) {
            Provider.reviewPrompt.set(Optional(ReviewPrompt(
                promptConfig,
                context.getSharedPreferences("review_prompt", Context.MODE_PRIVATE)
            )))
        } else {
            Provider.reviewPrompt.get()?.value?.reviewPromptConfig = promptConfig
        }
    }

    /**
     * A missing search config leaves any existing provider as it is. Otherwise, the provider is
     * created once and later configs update it.
     */
    private fun configureSearch(config: SearchConfig?) {
        if (config == null) {
            return
        }
        if (!Provider.searchResultsProvider.isSet) {
            Provider.searchResultsProvider.set(
                SearchResultsProvider(
                    config,
                    appdataNetworking,
                    JsonSerialization.default
                )
            )
        } else {
            Provider.searchResultsProvider.get()?.updateConfig(config)
        }
    }

    /**
     * Waits for the library provider and its load, then downloads the app content. An available
     * composition refreshes the reading list and playlists, notifies app content listeners and
     * reports READY; any other result reports FAILED. The views update either way.
     */
    private fun downloadAppContent() {
        Provider.bookLibrary.single.flatMap {
            it.libraryLoaded
        }.flatMap {
            appContentDownload.download()
        }.subscribeBy(onSuccess = { availability ->
            Log.debug { "app content feed download completed: $availability" }

            if (availability == AppContentDownload.CompositionAvailability.AVAILABLE) {
                refreshReadingList()
                Provider.playlistStore.get()?.value?.refresh()
                appContentUpdatedPublisher.onNext(Unit)
                checkAppContentState(ContentState.State.READY)
            } else {
                checkAppContentState(ContentState.State.FAILED)
            }

            viewController?.updateViews()
        })
    }

    /**
     * Stops network monitoring, uploads positions and ends the analytics session.
     */
    private fun onAppToBackground() {
        Log.debug { "Entered background" }

        networkStateProvider.setMonitoringEnabled(false)

        Provider.positionSyncService.get()?.value?.uploadPositions()
        Provider.eventLogger.get {
            it.value?.endSession()
        }
    }

    private fun onAppToForeground() {
        // there is no point in refreshing content before initial content feed download has been completed
        if (!initialContentFetchCompleted) {
            return
        }

        Log.debug { "Entered foreground" }

        networkStateProvider.setMonitoringEnabled(true)

        Provider.eventLogger.get {
            it.value?.resumeSession()
        }

        // Refreshes including the Editions feed, then checks for a review prompt.
        refreshContent(true)
        checkForReviewPrompt()
    }

    /**
     * Does nothing when the guid resolves to no item or no library view is shown.
     */
    internal fun openAudioPlayerWithItemGuid(guid: Guid) {

        Provider.itemProvider.get {
            // forward the open request if a view controller is available
            it.item(guid)?.let { item -> viewController?.openAudioPlayerWithItemGuid(item) }
        }
    }

    /**
     * @param refreshEditions default = false, set to true if you would like to refresh library Editions feed
     */
    private fun refreshContent(refreshEditions: Boolean = false) {
        // The syncing stores refresh straight away, while the config-driven steps wait for the
        // appconfig download.
        readingListController.refreshRemoteReadingList()
        Provider.readBooksListStore.get()?.value?.refresh()
        Provider.positionSyncService.get()?.value?.refresh()

        if (refreshEditions) {
            Provider.bookLibrary.get()?.refreshEditionsFeed()
        }

        appconfigDownload.download { result: EtagDownload.Result ->
            Log.debug { "appconfig downloaded: $result" }

            initialContentFetchCompleted = true // set even if appconfig was cached / contents didn't change

            val appconfig = appconfigStore.appconfig
            if (appconfig != null) {
                // Only a fresh download moves the state to waiting. A cached or unchanged config
                // leaves it as it is until downloadAppContent reports.
                if (result == EtagDownload.Result.SUCCESS) {
                    // indicate that we are waiting for new content while the app content feed is downloaded
                    contentState.onContentWaitingForUpdate()
                }

                // These steps get no token provider here, so any service they build falls back to
                // Provider.tokenProvider.
                configureEventLogging(appconfig)
                configureRatingsProvider(appconfig)
                configureReadingListSync(appconfig)
                configurePositionSync(appconfig)
                configureReadBooksListSync(appconfig)
                configureRecommendations(appconfig)
                configurePlaylists(appconfig)
                // The BookLibraryAppconfig is updated before the content providers (the music
                // composition follows its extra compositions) and downloadAppContent, so review
                // prompt and search settings are current when content arrives.
                appconfigStore.appconfigJsonString?.let {
                    // The raw JSON updates the library appconfig first and then goes to the host
                    // callback.
                    updateBookLibraryAppconfig(it)
                    appconfigDataCallback?.invoke(it)
                }
                // The composition provider comes before the content providers, which return early
                // without it, and the content download runs last.
                configureCompositionProvider(appconfig)
                configureContentProviders(appconfig)
                configurePodcastProvider(appconfig)
                downloadAppContent()
            } else {
                // no appconfig available: indicate the failure immediately
                checkAppContentState(ContentState.State.FAILED)
            }
        }
    }

    /**
     * @param appconfigJson is full json string containing RichieBooks client configuration
     * properties
     */
    private fun updateBookLibraryAppconfig(appconfigJson: String) {
        // Parses the full config JSON; a parse failure is logged and treated as no config. Only
        // when the parsed value differs from the current one is the provider updated and the
        // review prompt and search reconfigured. For example, after a valid config, a parse
        // failure sets the provider and review prompt empty while search keeps its provider.
        val appconfig = try {
            GsonProvider.defaultGson.fromJson(appconfigJson, BookLibraryAppconfig::class.java)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        val optionalAppconfig = Optional(appconfig)
        val currentAppconfig = Provider.bookLibraryAppconfig
        if (currentAppconfig.value?.value != appconfig) {
            currentAppconfig.update(optionalAppconfig)
            configureReviewPrompt(context, appconfig)
            configureSearch(appconfig?.searchConfig)
        }
    }

    /**
     * Returns the same ContentState instance for the controller's lifetime.
     */
    fun getContentState(): ContentState {
        return contentState
    }
    /**
     * @param analytics is an analytics to observe events from [BookLibraryController] components
     */
    fun addAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.addListener(analytics)
    }

    /**
     * Closes books that are currently open.
     */
    fun closeBooks() {
        Provider.bookLibrary.get()?.closeBooks()
    }

    /**
     * Opens the detailed view of the item with the given [itemId]
     * @param itemId is the guid of the item you'd like to see
     * @param tab is the tab to switch to before opening the fragment, optional, defaults to [Tab.LIBRARY]
     */
    fun openDetailView(itemId: Guid, tab: Tab = Tab.LIBRARY) {
        // Waits for the first state other than WAITING, so the detail view opens once content is
        // ready or has failed. onCompletion also runs if the collection is cancelled. The tab is
        // switched only when the shown library has it, and nothing opens without a view.
        contentState.contentStateFlow
            .filter { it != ContentState.State.WAITING }
            .take(1)
            .onCompletion {
                if (hasTab(tab)) {
                    viewController?.openTab(tab)
                }
                val fragment = BookDetailsFragment.createBookDetailsFragment(itemId)
                openFragmentInCurrentTab(fragment)
            }.launchIn(Scopes.main)
    }

    /**
     * Removes the analytics listener set with [addAnalyticsListener]
     * @param analytics is an analytics to observe events from [BookLibraryController] components
     */
    fun removeAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.removeListener(analytics)
    }

    /**
     * Resets the view state of the library.
     */
    fun resetLibraryViewState() {
        viewController?.resetViewState()
    }

    /**
     * Once ratings, the read books list, playlists and the library are registered, clears books,
     * the reading list, ratings, the read books list and playlists, then notifies library
     * listeners. Position sync state is cleared at once if a service exists.
     */
    fun resetUserState() {
        Provider.let { provider ->
            Singles.zipToTuple(
                provider.ratingsProvider.single,
                provider.readBooksListStore.single,
                provider.playlistStore.single,
                provider.bookLibrary.single
            ).subscribeBy(onSuccess = { (ratingsProvider, readBooksListStore, playlistStore, bookLibrary) ->
                bookLibrary.deleteAllBooks()
                readingListController.clear()
                ratingsProvider.value?.clearUserRatings()
                readBooksListStore.value?.clear()
                playlistStore.value?.clear()
                bookLibrary.notifyListenersOnLibraryUpdated()
            })
        }.disposeIn(libraryLifecycleDisposeBag)

        val optionalPositionSyncService = Provider.positionSyncService.get()
        optionalPositionSyncService?.value?.let {
            it.clearUserState()
        }
    }

    /**
     * Attaches a custom dictionary of event attributes to all analytics events originating from libraryUI
     *
     * @param extraData a dictionary of values to add to default analytics
     */
    fun setAnalyticsExtraAttributes(extraData: Map<String, Any>?) {
        // Throws IllegalStateException before the library is registered. The Editions logger, if
        // any, receives the same attributes.
        val bookLibrary = Provider.bookLibrary.get() ?: throw IllegalStateException("Book library has not been initialized")
        bookLibrary.setAnalyticsExtraAttributes(extraData)
        Provider.editionsEventLogger.get {
            it?.extraAttributes = extraData
        }
    }

    /**
     * @see [LibraryVisibilityTracker.setLibraryVisible]
     */
    fun setLibraryVisible(visible: Boolean) {
        LibraryVisibilityTracker.setLibraryVisible(visible)
    }

    /**
     * Shows the library in the given [containerView]
     *
     * @param activity - Activity that contains the [containerView]
     * @param containerView - parent view where the library should be inflated
     * @param fragmentManager - an application's fragment manager
     * @param tabBarType - describes how the tabs will be displayed
     * @param tabs - a list of library [Tab]s to be offered to the user; default value will be used if not provided
     * @param initialTab - an initial selected tab; the first of [tabs] is used if [tabs] doesn't contain it
     * @param bookLibraryUiConfiguration - UI configuration object for the library
     * @param actionsProvider ([ActionBarProvider]) - an optional provider of actions for the library's toolbars
     * @param featuredHeaderViewUpdater - an optional updater of the featured header
     */
    fun showLibraryInView(
        activity: Activity,
        containerView: ViewGroup,
        fragmentManager: FragmentManager,
        tabBarType: TabBarType = TabBarType.TOP,
        tabs: List<ITab> = Tab.defaultTabs,
        initialTab: ITab = Tab.FEATURED,
        bookLibraryUiConfiguration: BookLibraryUiConfiguration? = null,
        actionsProvider: ActionBarProvider? = null,
        featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null,
    ) {
        // An initial tab outside tabs falls back to the first tab: tabs [LIBRARY] with FEATURED as
        // the initial tab start on LIBRARY. An empty tabs list throws NoSuchElementException.
        val usedInitialTab = if (!tabs.contains(initialTab)) tabs.first() else initialTab
        LibraryVisibilityTracker.setLibraryVisible(true)
        shownActionBarProvider = actionsProvider
        viewController = BookLibraryViewController(
                this,
                activity,
                containerView,
                fragmentManager,
                tabBarType,
                tabs,
                usedInitialTab,
                bookLibraryUiConfiguration,
                Provider.analyticsLogger,
                contentState,
                actionsProvider,
                featuredHeaderViewUpdater
        ).apply {
            // Only a view controller with a miniplayer observes the player state.
            miniplayerController?.let { miniplayer ->
                // Observation is bound to the view lifecycle of this view controller
                this@BookLibraryController.audioPlayerGateway.state.subscribeBy(onNext = {
                    miniplayer.onPlaybackStateChanged(it)
                }).disposeIn(viewLifecycleDisposeBag)
            }
        }
    }

    /**
     * Null while no library view is shown.
     */
    internal val uiConfiguration: BookLibraryUiConfiguration?
        get() = viewController?.uiConfiguration

    /**
     * The action bar provider of the library being shown. The tabs' first pages ask for it while
     * the view controller is still being made, so it is known from then on.
     */
    internal var shownActionBarProvider: ActionBarProvider? = null

    /** The action bars of the library's pages; only pages of a shown library ask for it. */
    internal val actionBarProvider: ActionBarProvider
        get() = viewController?.actionBarProvider ?: shownActionBarProvider ?: throw IllegalStateException("The library is not shown")

    internal val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
        get() = viewController?.featuredHeaderViewUpdater

    /**
     * Null while no library view is shown.
     */
    internal val currentTab: ITab?
        get() = viewController?.currentTab

    /**
     * False while no library view is shown.
     */
    internal fun hasTab(tab: Tab): Boolean {
        return viewController?.hasTab(tab) ?: false
    }

    internal fun openFragmentInCurrentTab(fragment: Fragment) {
        viewController?.tabBarController?.openFragment(fragment)
    }

    /**
     * Returns false when no library view is shown, leaving back handling to the host.
     */
    fun handleBackPressed(): Boolean {
        return viewController?.handleBackPressed() ?: false
    }

    /**
     * @return True if the library is visible, false otherwise.
     */
    fun isLibraryVisible(): Boolean {
        return LibraryVisibilityTracker.isLibraryVisible()
    }

    /**
     * @param activity this controller has been most recently registered with
     */
    fun onDestroyView(activity: Activity) {
        // Only clear if we are destroying the most recently instantiated activity library
        if (viewController?.activity == activity) {
            // View subscriptions are cleared before the view controller is destroyed. Afterwards,
            // actionBarProvider throws until the library is shown again.
            viewLifecycleDisposeBag.clear()
            viewController?.onDestroyView()
            viewController = null
            shownActionBarProvider = null
        }
    }

    /**
     * Refreshes from local data only; refreshContent refreshes the remote list.
     */
    fun refreshReadingList() {
        readingListController.refreshLocalReadingList()
    }

    /**
     * Once the four providers are registered, refreshes the remote reading list, read books list,
     * playlists and ratings. Library listeners are notified only after the ratings refresh
     * succeeds. start() is called on any existing position sync service.
     */
    fun refreshUserState() {
        Provider.let { provider ->
            Singles.zipToTuple(
                provider.ratingsProvider.single,
                provider.readBooksListStore.single,
                provider.playlistStore.single,
                provider.bookLibrary.single
            ).subscribeBy(onSuccess = { (ratingsProvider, readBooksListStore, playlistStore, bookLibrary) ->

                readingListController.refreshRemoteReadingList()
                readBooksListStore.value?.refresh()
                playlistStore.value?.refresh()
                ratingsProvider.value?.refresh()?.subscribeBy(onSuccess = {
                    bookLibrary.notifyListenersOnLibraryUpdated()
                })
            })
        }.disposeIn(libraryLifecycleDisposeBag)

        val positionSyncService = Provider.positionSyncService.get()
        positionSyncService?.value?.start()
    }

    /**
     * @param appconfigDataCallback called when appconfig is received either during the start up or when refreshing content
     */
    fun start(
        appconfigDataCallback: ((String) -> Unit)? = null
    ) {
        // The callback is stored first so both cached and downloaded configs reach it.
        this.appconfigDataCallback = appconfigDataCallback
        // Every report of a connection refreshes content, including the Editions feed.
        networkStateProvider.connectionListener.subscribe {
            if (it) {
                refreshContent(true)
            }
        }.disposeIn(libraryLifecycleDisposeBag)

        // Cover image loading becomes available once the image loader has been created.
        createPicasso(context, networkStateProvider).subscribeBy(onSuccess = { picasso ->
            Provider.coverImageLoading.set(CoverImageLoading(picasso))
        })

        // The cached config is applied before any download, so services whose URLs are cached work
        // before the network answers. These steps get the wrapped token provider.
        appconfigStore.appconfigJsonString?.let { cached ->
            updateBookLibraryAppconfig(cached)
            appconfigDataCallback?.invoke(cached)
        }
        appconfigStore.appconfig?.let { cached ->
            configureReadingListSync(cached, tokenProvider)
            configurePositionSync(cached, tokenProvider)
            configureReadBooksListSync(cached, tokenProvider)
            configurePlaylists(cached, tokenProvider)
            configureCompositionProvider(cached)
            configurePodcastProvider(cached)
        }

        // Fetch book library contents
        bookLibrary.load()

        // Which fetches appconfig
        refreshContent()
    }

    fun updateActionBars() {
        // Emits on the main scope; only current collectors of actionBarUpdated receive it.
        launchWithOuterScope(Scopes.main) {
            actionBarUpdatedPublisher.emit(Unit)
        }
    }

    /**
     * Notifies the color, font, color state list and drawable providers of changes.
     */
    fun updateColorsAndFonts() {
        // Only notifies; no provider is replaced here.
        ColorProvider.notifyChange()
        FontProvider.notifyChange()
        ColorStateListProvider.notifyChange()
        DrawableProvider.notifyChange()
    }

    /**
     * Replaces the token provider used by the library.
     */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Components holding the wrapper pick up the new provider without being rebuilt.
        this.tokenProvider.setTokenProvider(tokenProvider)
    }

    /**
     * Verifies that the library views are consistent with the library state after an activity restore.
     */
    fun verifyViewStateAfterActivityRestore() {
        // Does nothing while no library view is shown.
        viewController?.verifyStateAfterActivityRestore()
    }
}
