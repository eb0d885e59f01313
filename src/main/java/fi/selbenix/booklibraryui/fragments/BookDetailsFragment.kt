/*
 * Shows the detail screen for one library item (a book, an album or one of its tracks, or a
 * podcast episode) identified by guids stored in the fragment arguments. onCreate starts loading
 * metadata: books come from a disk-then-network stream, and episodes are found by looking them up
 * inside their podcast. Each result replaces metadata, re-registers the loading-event and position
 * listeners keyed by its guids, and calls updateAllViews. updateAllViews fills the static parts of
 * the view and then calls updateDynamicViews, which refreshes download progress, button states and
 * the download button from the current library entries; loading events and button actions call
 * updateDynamicViews again. Subscriptions live in disposeBag for the fragment's lifetime and in
 * viewDisposeBag for one view's lifetime, and binding is null outside onCreateView..onDestroyView,
 * so each view update checks it first.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.ArticleOpener
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.RelatedItemsHelper
import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.DetailSongListController
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.DetailListMode
import fi.selbenix.booklibraryui.fragments.details.DownloadProgressTracker
import fi.selbenix.booklibraryui.fragments.details.configureBookActionsButton
import fi.selbenix.booklibraryui.fragments.details.detailViewStrings
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.fragments.details.populateDetails
import fi.selbenix.booklibraryui.fragments.details.updateRateButton
import fi.selbenix.booklibraryui.fragments.details.updateReviewCount
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.libraryEntries
import fi.selbenix.booklibraryui.library.rating
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.ResultSource
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.ratings.RateViewPresenter
import fi.selbenix.booklibraryui.readinglist.ReadingListViewController
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.compatFragmentManager
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.net.URL

/**
 * Built only through the companion factories, which put the item guid, an optional secondary guid,
 * the media kind ordinal and the view mode ordinal into the arguments bundle that the private
 * getters below read back.
 */
class BookDetailsFragment : ActionBarUpdatingFragment() {

    private val metadataProvider = Provider.bookMetadataProvider
    private val bookPositions = Provider.bookPositions
    private val bookEventLogger = Provider.bookEventLogger
    private val ratingsProvider = Provider.ratingsProvider
    private val positionSyncService = Provider.positionSyncService
    /**
     * Its value is checked against the metadata guids to decide whether any form of the item is
     * completed, both for the progress overlay and for the book actions menu.
     */
    val readBooksListStore = Provider.readBooksListStore
    private val relatedItemsHelper = RelatedItemsHelper()
    /**
     * Fragment-lifetime subscriptions (metadata streams, unavailable guids); onDestroy disposes it
     * rather than clearing it.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Subscriptions tied to one view instance; onDestroyView clears it so the next onViewCreated
     * can add to it again.
     */
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Collection of loading events filtered to the current metadata's guids; it is cancelled and
     * replaced whenever the metadata or the library changes.
     */
    private var loadingEventsJob: Job? = null
    /**
     * Fills the song list and listens to audiobook player events; it is added as a player listener
     * on each library update and removed in onDestroy.
     */
    private val songListController = DetailSongListController()
    /**
     * Updates the header's download progress from the library entries on each dynamic refresh.
     */
    private val downloadProgressTracker = DownloadProgressTracker()
    private val coverInfoProvider = Provider.coverInfoProvider
    private val bookLibrary = Provider.bookLibrary
    private val appContentProvider = Provider.appContentProvider
    private val podcastProvider = Provider.podcastProvider
    private val bookLibraryController = Provider.bookLibraryController

    /**
     * setViewState stores a state only while a binding exists, so this holds the last state
     * applied to a view, which onViewCreated reapplies.
     */
    private var viewState = ViewState.LOADING

    /**
     * Set only between onCreateView and onDestroyView; asynchronous callbacks read it and stop
     * when it is null.
     */
    private var binding: BooklibraryuiFragmentBookDetailsBinding? = null

    private var rateViewPresenter: RateViewPresenter? = null

    private var readingListController: ReadingListViewController? = null

    private var progressOverlay: BookProgressOverlay? = null

    private var viewClosed = false

    /**
     * Controller of the most recently opened actions menu; updateDynamicViews pushes entry and
     * completion changes to it.
     */
    var bookActionsMenuController: BookActionsMenuController? = null

    /**
     * URL of the blurred background that was last loaded; updateBackgroundCover skips loading it
     * again while it is unchanged, and onDestroyView resets it so a new view loads it once more.
     */
    private var loadedBackgroundCoverUrl: URL? = null

    private val bookActionsListener = BookActionsListener(this)

    /**
     * Registered for each metadata guid with continuous updates. It ignores its guid, marker and
     * position arguments and recomputes from the stores: it zips whether any guid is completed
     * with the positions for all guids, then passes the reading marker (keyed by textGuid) and the
     * audio position (keyed by audioGuid) to the progress overlay. It returns early without a view
     * or metadata, and progressOverlay is null unless the resource flag enables it.
     */
    private val bookPositionListener = PositionUpdate(continuousUpdates = true) { guid, marker, position ->
        val theBinding = binding ?: return@PositionUpdate
        val theMetadata = metadata ?: return@PositionUpdate

        // positions(...) yields a pair whose first element is the reading-marker map and whose
        // second is the audio-position map; they are destructured below as markers and
        // audioPositions.
        Single.zip(
            readBooksListStore.single.map { isAnyCompleted(it.value, theMetadata.guids()) },
            bookPositions.single.flatMap { it.positions(theMetadata.guids().toList()) }
        ) { hasReadBook, positions ->
            Triple(hasReadBook, positions.first, positions.second)
        }.subscribeBy { (hasReadBook, markers, audioPositions) ->
            progressOverlay?.update(
                theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.root,
                theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText,
                markers[theMetadata.textGuid],
                audioPositions[theMetadata.audioGuid],
                isCompleted = hasReadBook,
                isMusic = metadata?.isMusic == true
            )
        }
    }

    /**
     * Current item, replaced by every metadata result; its guids key the listeners. For podcasts
     * it holds the episode.
     */
    var metadata: Metadata? = null
    /**
     * Whole podcast, kept only when continuous playback is enabled; while it is set, playback and
     * pending opens use a series wrapper instead of the single episode.
     */
    var podcastSeries: Podcast? = null
    override val actionBarTitle: String? = null
    override val actionBarId: Int? = null
    private var bookActionsButton: View? = null

    /**
     * Supplies CreationExtras.Empty instead of the Fragment default, so default-factory view
     * models get no arguments or saved-state entries from this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    /**
     * Moves the loading and position listeners and the song-list player listener onto the given
     * library, then redraws with the current metadata. Removing before adding on the same library
     * keeps the controller from being registered twice.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        unregisterListenersRequiringMetadata()
        registerListenersRequiringMetadata()
        bookLibrary.removeAudiobookPlayerEventListener(songListController)
        bookLibrary.addAudiobookPlayerEventListener(songListController)
        updateAllViews(metadata)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posted with a zero delay on the current looper's handler, so the analytics call runs
        // after onCreate returns; podcasts are left out of this open event.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0) {
            if (mediaKind != MediaKind.PODCAST) {
                itemGuid?.let { analytics.didOpenBookDetailsView(activity, it) }
            }
        }
        // Loading starts before any view exists; results reach the view later through
        // updateAllViews, which returns early while there is no binding.
        loadMetadataWithAnalyticsCallback()

        // Each emission of unavailable guids closes the screen when this item's guid is among
        // them.
        appContentProvider.single.toObservable().flatMap { it.unavailableGuids }.subscribeBy {
            closeViewIfNeeded(it)
        }.disposeIn(disposeBag)
        bookLoadingController.clearPromptState()
    }

    private fun closeViewIfNeeded(unavailableGuids: Collection<Guid>) {
        // Only the primary item guid is matched, not the secondary guid.
        if (itemGuid in unavailableGuids) {
            Log.debug { "Book is no longer available, closing view if possible" }
            // popBackStack throws once the fragment manager has saved its state; such an error is
            // only logged.
            try {
                compatFragmentManager?.popBackStack()
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching to the container, because the framework
        // attaches the returned root. The title/author header is added to the cover header before
        // the gradient visibility is set from a resource flag.
        binding = BooklibraryuiFragmentBookDetailsBinding.inflate(inflater, container, false).also {
            inflateTitleAuthorView(inflater, it.booklibraryuiDetailCoverHeaderContainer)
            it.booklibraryuiDetailCoverHeaderContainer.booklibraryuiSecondaryGradient.visibility =
                if (showSecondaryGradient) View.VISIBLE else View.GONE
        }
        // The overlay object exists only when the flag is on; bookPositionListener's null-safe
        // call skips updates otherwise.
        if (progressOverlayEnabled) {
            progressOverlay = BookProgressOverlay()
        }
        return binding?.root
    }

    /**
     * Runs after onDestroyView. It removes the song-list and position listeners and cancels the
     * event job, then disposes the fragment-lifetime subscriptions, including any metadata stream
     * that is still open.
     */
    override fun onDestroy() {
        viewClosed = true
        bookLibrary.get()?.removeAudiobookPlayerEventListener(songListController)
        unregisterListenersRequiringMetadata()
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * clear() disposes the view's subscriptions but leaves the bag usable for the next view.
     */
    override fun onDestroyView() {
        // With the binding gone, every pending callback that reads it returns early.
        binding = null
        // The controller holds views of this binding. configureReadingList creates a new
        // controller only while this field is null, so clearing it lets the next view get its own.
        readingListController = null
        loadedBackgroundCoverUrl = null
        relatedItemsHelper.onDestroyView()
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    /**
     * On each resume, asks for fresh positions for all of the item's guids and uploads positions;
     * nothing is requested before metadata has loaded.
     */
    override fun onResume() {
        super.onResume()
        metadata?.guids()?.forEach { guid ->
            bookPositions.get { it.requestUpdate(guid) }
        }
        positionSyncService.get { it.value?.uploadPositions() }
    }

    /**
     * Order matters here. The top bar and the stored view state are applied first, then
     * onBookLibraryUpdated registers listeners and draws any metadata already loaded. The retry
     * button reruns the full load, which includes rate presenter setup and the open-event log.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { updateTopBar(it) }
        setViewState(viewState)

        bookLibrary.get()?.let { onBookLibraryUpdated(it) }
        binding?.booklibraryuiBookDetailLoadingError?.booklibraryuiLoadingErrorOverlayRetryButton?.setOnClickListener { loadMetadataWithAnalyticsCallback() }

        // The button returned is kept in bookActionsButton; its callback opens the actions menu,
        // as does the action bar's BookActions click below.
        bookActionsButton = configureBookActionsButton(view, viewMode) {
            openBookActionsMenu()
        }
        actionBarProvider.toObservable().flatMap { it.onButtonClicked }.subscribeBy {
            when (it) {
                ActionBarProvider.ButtonClick.BookActions -> openBookActionsMenu()
                else -> {}
            }
        }.disposeIn(viewDisposeBag)

        // View-lifetime streams: picking a related item opens a new detail screen, a cover click
        // in the song list goes to openAudiobook, an item click opens a track detail screen, and a
        // colour update redraws everything.
        viewDisposeBag.addAll(
            relatedItemsHelper.bookSelected.subscribe { openDetailFragment(it) },
            songListController.didClickCover.subscribe { openAudiobook(it) },
            songListController.didClickItem.subscribe(::showDetailsForTrack),
            ColorProvider.colorsUpdated.subscribeBy { updateAllViews(metadata) }
        )
    }

    /**
     * Track mode reuses the reading-list button as an add-to-playlist button. The button is
     * deselected and relabelled, and a click opens AddToPlaylistFragment for the album and track
     * guids; it does nothing if either argument is missing.
     */
    private fun configureAddToPlaylist(binding: BooklibraryuiFragmentBookDetailsBinding) {

        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton.isSelected = false
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonLabel.text =
            getString(R.string.booklibraryui_secondary_add_to_playlist)

        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton.setOnClickListener {
            val albumGuid = itemGuid ?: return@setOnClickListener
            val trackGuid = secondaryGuid ?: return@setOnClickListener
            openFragmentInCurrentBookLibraryTab(AddToPlaylistFragment.create(albumGuid, trackGuid))
        }
    }

    /**
     * Without metadata nothing is registered. Loading events are kept only when their entry shares
     * at least one guid with the metadata, so an item with several guids receives events for each
     * of them; every guid gets the same position listener.
     */
    private fun registerListenersRequiringMetadata() {
        val metadata = metadata ?: return
        // launchIn(lifecycleScope) ties the collection to the fragment lifecycle rather than the
        // view's, and the job is kept so that re-registration can cancel it.
        loadingEventsJob = bookLoadingController.getLoadingEvents().filter {
            it.bookLibraryEntry.guids().intersect(metadata.guids()).isNotEmpty()
        }.onEach { event ->
            handleLoadingEvent(event)
        }.launchIn(lifecycleScope)
        metadata.guids().forEach {
            bookPositions.get { bookPositions -> bookPositions.register(it, bookPositionListener) }
        }
    }

    /**
     * Cancels the event job even when metadata is null, then unregisters the position listener
     * from the guids of whatever metadata is current when this is called.
     */
    private fun unregisterListenersRequiringMetadata() {
        loadingEventsJob?.cancel()
        loadingEventsJob = null
        val metadata = metadata ?: return
        metadata.guids().forEach {
            bookPositions.get { bookPositions -> bookPositions.unregister(it, bookPositionListener) }
        }
    }

    /**
     * Builds the controller once per view. It returns if a controller already exists, or if
     * metadata or the library is not yet available; in that case a later updateAllViews tries
     * again.
     */
    private fun configureReadingList(binding: BooklibraryuiFragmentBookDetailsBinding) {
        if (readingListController != null) return
        val sharedMetadata = metadata ?: return
        val bookLibrary = bookLibrary.get() ?: return
        readingListController = ReadingListViewController(
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButton,
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonLabel,
            bookLibrary,
            sharedMetadata,
            Provider.tokenProvider
        )
    }

    /**
     * Waits for both the ratings provider and the event logger. The presenter is created only when
     * a ratings provider value exists, and until then the rate button's click does nothing,
     * because it calls the presenter null-safely.
     */
    private fun configureRateViewPresenter(metadata: Metadata) {
        Single.zip(
            ratingsProvider.single,
            bookEventLogger.single
        ) { ratings, logger ->
            Pair(ratings.value, logger)
        }.subscribeBy { (ratingsProvider, bookEventLogger) ->
            if (ratingsProvider != null) {
                rateViewPresenter = RateViewPresenter(ratingsProvider, metadata, bookEventLogger.value, Provider.tokenProvider)
            }
        }
    }

    /**
     * The callback runs for the first metadata only, because loadMetadata's subject is completed
     * just once. It sets up the rate presenter and logs the open event with that metadata.
     */
    private fun loadMetadataWithAnalyticsCallback() {
        loadMetadata().subscribeBy { metadata ->
            configureRateViewPresenter(metadata)
            bookEventLogger.get { it.value?.logEvent("Did open book details view", metadata) }
        }
    }

    /**
     * Returns a subject that succeeds with the first metadata found, while the fetch keeps
     * updating the screen with later results. A missing item guid fails before any state change; a
     * missing podcast guid fails after the loading state is shown.
     */
    private fun loadMetadata(): Single<Metadata> {
        val guid = itemGuid ?: return Single.error(Exception("no guid available"))
        val metadataResultSingle = SingleSubject.create<Metadata>()

        setViewState(ViewState.LOADING)

        // For podcasts the item key holds the episode guid and the secondary key holds the podcast
        // guid, as createPodcastDetailsFragment stores them.
        when (mediaKind) {
            MediaKind.PODCAST -> {
                val secondaryGuid = secondaryGuid ?: return Single.error(Exception("no podcast guid available"))
                fetchPodcastMetadata(guid, secondaryGuid, metadataResultSingle)
            }

            else -> fetchBookMetadata(guid, metadataResultSingle)
        }

        return metadataResultSingle
    }

    /**
     * The stream emits results tagged DISK or NETWORK. Each non-null value becomes the current
     * metadata and re-registers the listeners, but only the first one completes the subject. A
     * disk result redraws at once. A network result redraws with forceDetailDataReload and then
     * disposes the subscription. An error shows the error state only if no metadata has arrived
     * yet.
     */
    private fun fetchBookMetadata(guid: Guid, metadataResultSingle: SingleSubject<Metadata>) {
        // Lets the callbacks dispose their own subscription. It is assigned only after subscribeBy
        // returns, so a result delivered during subscription sees null here, and that subscription
        // then stays in disposeBag until onDestroy.
        var ref: Disposable? = null
        val disposable = metadataProvider.single.toObservable()
            .flatMap { it.localAndRemoteMetadata(guid) }
            .doOnComplete { ref?.dispose() }
            .subscribeBy(
                onError = {
                    if (this.metadata == null) {
                        Log.error(it)
                        setViewState(ViewState.ERROR)
                    }
                },
                onNext = { result ->
                    result.value?.let {
                        metadata = it
                        unregisterListenersRequiringMetadata()
                        registerListenersRequiringMetadata()
                        // Keeps the subject one-shot: later results update the screen but do not
                        // complete it again.
                        if (!metadataResultSingle.hasValue()) {
                            metadataResultSingle.onSuccess(it)
                        }
                    }
                    when (result.source) {
                        ResultSource.DISK -> {
                            Log.debug { "Got local metadata: ${result.value?.guid}" }
                            // Redraws from this.metadata, so a disk result with a null value still
                            // redraws earlier metadata, if there is any.
                            this.metadata?.also { metadata ->
                                updateAllViews(metadata)
                            }
                        }
                        ResultSource.NETWORK -> {
                            // The branches differ only in logging, except that a missing value
                            // with no earlier metadata shows the error state.
                            if (result.value != null && result.value != this.metadata) {
                                Log.debug { "Got remote metadata: ${result.value.guid}" }
                            } else {
                                Log.debug { "Could not get remote metadata or metadata not updated." }
                                if (this.metadata == null) {
                                    setViewState(ViewState.ERROR)
                                }
                            }
                            // Both branches redraw the current metadata with forceDetailDataReload
                            // = true, which lets the related-content list include network items.
                            this.metadata?.also { metadata ->
                                updateAllViews(metadata, true)
                            }

                            // A network result ends the stream, so no later results are taken.
                            ref?.dispose()
                        }
                    }
                })
        ref = disposable
        // Also kept in disposeBag, so onDestroy ends the stream if no network result has come.
        disposeBag.add(disposable)
    }

    /**
     * Fetches the whole podcast and picks the episode whose guid matches, delivering on the UI
     * scheduler. Each emission that contains the episode re-registers listeners and redraws, but
     * only the first completes the subject. An emission without the episode, or with no episode
     * list, shows the error state even if an episode was shown before.
     */
    private fun fetchPodcastMetadata(
        episodeGuid: Guid,
        podcastGuid: Guid,
        metadataResultSingle: SingleSubject<Metadata>
    ) {
        podcastProvider.single.toObservable().flatMap {
            it.value?.podcast(podcastGuid) ?: throw Error("Podcast provider not set")
        }.observeOn(UiScheduler.scheduler).subscribeBy(
            onError = {
                if (metadata == null) {
                    Log.error(it)
                    setViewState(ViewState.ERROR)
                }
            },
            onNext = { podcast ->
                podcast.episodes?.firstOrNull { it.guid == episodeGuid }?.let { episode ->
                    metadata = episode
                    // The podcast is kept only when continuous playback is enabled; openAudiobook
                    // and handleLoadingEvent then work with the whole series instead of the single
                    // episode.
                    podcastSeries = podcast.takeIf { continuousPodcastPlaybackEnabled }
                    unregisterListenersRequiringMetadata()
                    registerListenersRequiringMetadata()
                    if (!metadataResultSingle.hasValue()) {
                        metadataResultSingle.onSuccess(episode)
                    }
                    updateAllViews(episode)
                } ?: setViewState(ViewState.ERROR)
            }
        ).disposeIn(disposeBag)
    }

    /**
     * These resource-driven flags and sizes fall back to false or 0 when the fragment has no
     * context.
     */
    private val downloadManagementOnlyViaBookActions: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_download_management_only_via_book_actions) ?: false
    private val hasTransparentActionBar: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar) ?: false
    private val coverImageWidth: Int
        get() = context?.resources?.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width) ?: 0

    /**
     * API 33 added the typed getParcelable. Older versions use the untyped call with a safe cast,
     * so a stored value of another type yields null.
     */
    private val itemGuid: Guid?
        get() = arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(BOOK_GUID_ARGUMENT, Guid::class.java)
            } else {
                it.getParcelable<Parcelable>(BOOK_GUID_ARGUMENT) as? Guid
            }
        }

    private val secondaryGuid: Guid?
        get() = arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(SECONDARY_GUID_ARGUMENT, Guid::class.java)
            } else {
                it.getParcelable<Parcelable>(SECONDARY_GUID_ARGUMENT) as? Guid
            }
        }

    /**
     * Reads the stored ordinal. A missing key gives 0, which is BOOK, and an ordinal outside the
     * enum throws.
     */
    private val viewMode: ViewMode
        get() = arguments?.let {
            ViewMode.entries[it.getInt(DETAIL_MODE_ARGUMENT)]
        } ?: ViewMode.BOOK

    /**
     * Bundle.getInt returns 0 for a missing key, so whenever arguments exist the metadata kind is
     * never consulted; metadata?.kind and BOOK apply only when arguments are null. For example,
     * createBookDetailsFragment without a kind stores no key, and this getter returns
     * MediaKind.entries[0].
     */
    private val mediaKind: MediaKind
        get() = arguments?.let {
            MediaKind.entries[it.getInt(MEDIA_KIND_ARGUMENT)]
        }
            ?: metadata?.kind
            ?: MediaKind.BOOK

    private val progressOverlayEnabled: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_progress_overlay_enabled) ?: false
    private val showReviewCount: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_review_count_container) ?: false
    private val showSecondaryGradient: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_secondary_gradient) ?: false
    private val continuousPodcastPlaybackEnabled: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback) ?: false

    /**
     * A UI configuration value from the library controller takes precedence. The resource flag is
     * used only when that value is absent, and without a context it defaults to true, unlike the
     * other flags.
     */
    private val blurredBackgroundCoverEnabled: Boolean
        get() {
            bookLibraryController.get()?.uiConfiguration?.showBlurredDetailBackground?.let { return it }
            return context?.resources?.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled) ?: true
        }

    private val coverImageLoading: CoverImageLoading?
        get() = Provider.coverImageLoading.get()

    private val analytics: AnalyticsLogger
        get() = Provider.analyticsLogger

    private val articleOpener: ArticleOpener?
        get() = Provider.articleOpener

    internal val bookLoadingController: BookLoadingController
        get() = Provider.bookLoadingController

    /**
     * Maps a failure to a toast text. NoAccess and NoEntitlements map to null, so no toast is
     * shown for them; MissingMetadata is matched with is as a subtype, and the others are matched
     * as objects.
     */
    private fun errorToastMessage(reason: FailureReason): Int? {
        return when (reason) {
            FailureReason.NoAccess, FailureReason.NoEntitlements -> {
                null
            }
            is FailureReason.MissingMetadata, FailureReason.Network, FailureReason.BookDownloadFailed, FailureReason.Other -> {
                R.string.booklibraryui_download_failed
            }
            FailureReason.NotFound -> {
                R.string.booklibraryui_download_failed_not_found
            }
        }
    }

    /**
     * A presentation change or a completed load lets the controller open an item whose opening was
     * pending. It passes the series wrapper when a podcast series is kept and the metadata
     * otherwise; without metadata the method returns before updateDynamicViews. A failed load
     * shows a toast only when errorToastMessage gives a text.
     */
    private fun handleLoadingEvent(event: BookLibraryEntry.LoadingEvent) {
        Log.debug { "$event" }
        when (event) {
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState,
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                bookLoadingController.startOpeningBookIfPending(
                    event.bookLibraryEntry,
                    podcastSeries?.let(::PodcastSeriesMetadata) ?: metadata ?: return,
                    event.type,
                    activity
                )
            }
            is BookLibraryEntry.LoadingEvent.DownloadProgress,
            is BookLibraryEntry.LoadingEvent.LoadDidStart,
            is BookLibraryEntry.LoadingEvent.LoadStopped,
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> {
                // ignore
            }
            is BookLibraryEntry.LoadingEvent.LoadFailed -> {
                errorToastMessage(event.failureReason)?.let {
                    Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                }
            }
            is BookLibraryEntry.LoadingEvent.LoadStartFailed -> {
                Toast.makeText(context, R.string.booklibraryui_could_not_start_download, Toast.LENGTH_LONG).show()
            }
        }
        // Reached by every event except the open branch without metadata, so download progress
        // events still refresh the progress display and the buttons.
        updateDynamicViews()
    }

    /**
     * When a podcast series is kept, opens the series at this episode's index in the wrapper's
     * episode list, starting at its beginning. indexOf gives -1 if the episode is not in that
     * list.
     */
    private fun openAudiobook(metadata: Metadata) {
        val podcastSeries = podcastSeries
        if (podcastSeries != null) {
            PodcastSeriesMetadata(podcastSeries).let { wrappedMetadata ->
                bookLoadingController.openAudiobook(
                    wrappedMetadata,
                    activity,
                    Position(wrappedMetadata.episodes.indexOf(metadata), 0, 0.0)
                )
            }
        } else {
            bookLoadingController.openAudiobook(metadata, activity)
        }
        updateDynamicViews()
    }

    /**
     * Track mode: opens the album's audiobook at the audio item with this guid. For example, a
     * guid that matches the third item starts at Position(2, 0, 0.0). It does nothing for metadata
     * that is not BookMetadata, when there are no audio items, or when nothing matches (index -1).
     */
    private fun openAudiobook(guid: Guid) {
        metadata?.let { metadata ->
            if (metadata !is BookMetadata) return
            val audioItems = metadata.audioItems
            // Try to find the track among the audio items
            val trackIndex = audioItems?.indexOfFirst { it.guid == guid } ?: -1

            if (trackIndex >= 0) {
                val position = Position(trackIndex, 0, 0.0)
                bookLoadingController.openAudiobook(metadata, activity, position)
            }
        }
    }

    /**
     * Creates a new menu controller on each call and keeps it, so updateDynamicViews updates the
     * latest menu. For music, completion is passed as null instead of being computed.
     */
    private fun openBookActionsMenu() {
        val activity = activity
        val sharedMetadata = metadata
        if (activity != null && sharedMetadata != null) {
            BookActionsMenuController(bookActionsListener).also {
                bookActionsMenuController = it
            }.let { menuController ->
                Single.zip(
                    readBooksListStore.single,
                    bookLibrary.single
                ) { readBooksListStore, bookLibrary ->
                    val isAnyCompleted =
                        if (sharedMetadata.isMusic) null
                        else isAnyCompleted(readBooksListStore.value, sharedMetadata.guids())

                    // show runs inside the zip combiner; the subscribeBy with no handlers only
                    // triggers it.
                    menuController.show(
                        activity,
                        libraryEntries(bookLibrary, sharedMetadata),
                        sharedMetadata,
                        isAnyCompleted
                    )
                }.subscribeBy()
            }
        }
    }

    /**
     * Starts a download only when the metadata has that format. The download button calls all
     * three load methods, so every available format is fetched.
     */
    internal fun loadAudiobookIfAvailable(metadata: Metadata) {
        if (metadata.hasAudio) {
            bookLoadingController.loadAudiobook(metadata)
            updateDynamicViews()
        }
    }

    /**
     * Opening a format goes through the loading controller; the refresh afterwards updates the
     * button states to match.
     */
    private fun openEpub(metadata: Metadata) {
        bookLoadingController.openEpub(metadata, activity)
        updateDynamicViews()
    }

    internal fun loadEpubIfAvailable(metadata: Metadata) {
        if (metadata.hasEpub) {
            bookLoadingController.loadEpub(metadata)
            updateDynamicViews()
        }
    }

    private fun openEdition(metadata: Metadata) {
        bookLoadingController.openEdition(metadata, activity)
        updateDynamicViews()
    }

    internal fun loadEditionIfAvailable(metadata: Metadata) {
        if (metadata.hasEdition) {
            bookLoadingController.loadEdition(metadata)
            updateDynamicViews()
        }
    }

    /**
     * For a track in a playlist, the cover comes from the track guid; otherwise it comes from the
     * metadata. A missing provider or result falls back to CoverInfo.empty, and the size is scaled
     * to the cover width resource, which is 0 without a context.
     */
    private fun coverInfo(metadata: Metadata): Pair<CoverInfo, IntSize> {
        val secondaryGuid = secondaryGuid
        val coverInfo = if (viewMode == ViewMode.TRACK && metadata.kind == MediaKind.PLAYLIST && secondaryGuid != null) {
            coverInfoProvider.get()?.coverInfoForTrack(secondaryGuid)
        } else {
            coverInfoProvider.get()?.coverInfoForMetadata(metadata)
        }
            ?: CoverInfo.empty

        val dimensions = coverInfo.resizedDimensions(coverImageWidth)
        return Pair(coverInfo, dimensions)
    }

    /**
     * Returns when the feature is off, and when the URL equals the last loaded one, so the
     * repeated redraws caused by loading events and colour updates do not reload the blurred
     * image.
     */
    private fun updateBackgroundCover(binding: BooklibraryuiFragmentBookDetailsBinding, metadata: Metadata) {
        if (!blurredBackgroundCoverEnabled) {
            return
        }

        val pair = coverInfo(metadata)
        val coverInfo = pair.first
        val dimensions = pair.second

        val url = coverInfo.url
        if (url == loadedBackgroundCoverUrl) {
            // already loaded
            return
        }
        loadedBackgroundCoverUrl = url

        coverImageLoading?.loadBlurredCover(
            context,
            url,
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover,
            dimensions.width,
            dimensions.height
        )

        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCoverGradient.visibility = View.VISIBLE
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover.visibility = View.VISIBLE
    }

    /**
     * Needs a context, and for content it also needs a binding and metadata; non-null metadata
     * switches to the content state even before the binding check. It then sets up the
     * mode-specific secondary button, cover, format buttons, upcoming date, texts, details,
     * related items, songs, ratings and overlays, and ends with updateDynamicViews and the
     * background cover. forceDetailDataReload only decides whether related content includes
     * network items.
     */
    private fun updateAllViews(metadata: Metadata?, forceDetailDataReload: Boolean = false) {
        val context = context ?: return

        if (metadata != null) {
            setViewState(ViewState.CONTENT)
        }

        val theBinding = binding ?: return
        metadata ?: return

        when (viewMode) {
            ViewMode.BOOK -> this@BookDetailsFragment.configureReadingList(theBinding)
            ViewMode.TRACK -> this@BookDetailsFragment.configureAddToPlaylist(theBinding)
        }

        // The cover view is resized to the scaled dimensions before the image is loaded into it.
        val (coverInfo, dimensions) = coverInfo(metadata)
        theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.layoutParams.width = dimensions.width
        theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.layoutParams.height = dimensions.height
        theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.requestLayout()
        coverImageLoading?.loadCover(
            coverInfo.url,
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover,
            dimensions.width,
            dimensions.height,
        )

        theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.visibility = if (isBookTypeAvailable(BookType.AUDIOBOOK, metadata)) View.VISIBLE else View.GONE
        theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.visibility = if (isBookTypeAvailable(BookType.EPUB, metadata)) View.VISIBLE else View.GONE
        // When an EPUB is also present, the edition button gets the read-edition label; otherwise
        // it gets the plain read label.
        if (isBookTypeAvailable(BookType.EDITION, metadata)) {
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.visibility = View.VISIBLE
            if (metadata.hasEpub) {
                theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButtonText.setText(R.string.booklibraryui_read_edition)
            } else {
                theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButtonText.setText(R.string.booklibraryui_read)
            }
        } else {
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.visibility = View.GONE
        }

        // An upcoming publication date is shown with the user's date format; without one the title
        // is hidden.
        metadata.upcomingPublicationDate()?.let { publication ->
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.text =
                context.getString(
                    R.string.booklibraryui_detail_upcoming_title,
                    DateFormat.getDateFormat(context)
                        .format(publication)
                )
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.visibility = View.VISIBLE
        } ?: run {
            theBinding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.visibility = View.GONE
        }

        // The download button appears only in book mode, and only when the metadata has something
        // to download.
        theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.visibility =
            if (metadata.hasAnyDownloads && viewMode == ViewMode.BOOK) View.VISIBLE else View.GONE

        val strings = detailViewStrings(viewMode, metadata, secondaryGuid)

        theBinding.booklibraryuiDetailCoverHeaderContainer.setTitleAuthorStrings(
            strings.mainTitle,
            strings.subTitle
        )

        theBinding.bookDetailsDescription.text = strings.description
        // No review and no article id hides both the review button and the review container. No
        // review with an article id shows the description's review button. A review shows the
        // review container, plus its own article button when an article id exists.
        if (strings.review.isNullOrBlank()) {
            if (strings.articleId.isNullOrBlank()) {
                theBinding.bookDetailDescriptionReviewButton.visibility = View.GONE
                theBinding.bookDetailsReviewContainer.visibility = View.GONE
            } else {
                theBinding.bookDetailDescriptionReviewButton.visibility = View.VISIBLE
                theBinding.bookDetailDescriptionReviewButton.setOnClickListener {
                    articleOpener?.openArticle(strings.articleId)
                }
            }
        } else {
            theBinding.bookDetailsReview.text = strings.review
            theBinding.bookDetailsReviewContainer.visibility = View.VISIBLE

            if (strings.articleId.isNullOrBlank()) {
                theBinding.bookDetailReviewReviewButton.visibility = View.GONE
            } else {
                theBinding.bookDetailReviewReviewButton.visibility = View.VISIBLE
                theBinding.bookDetailReviewReviewButton.setOnClickListener {
                    articleOpener?.openArticle(strings.articleId)
                }
            }
        }

        val detailMode = when (viewMode) {
            ViewMode.BOOK -> DetailListMode.DOUBLE
            ViewMode.TRACK -> DetailListMode.SINGLE
        }

        theBinding.bookDetailsDetailContainer.populateDetails(metadata, secondaryGuid, detailMode)

        // Only shared-book metadata has related items; any other metadata hides both the list and
        // its spinner.
        if (metadata is SharedBookMetadata) {
            relatedItemsHelper.populateRelatedContent(
                theBinding.bookDetailsRelatedContainer,
                theBinding.bookDetailsRelatedSpinner.root,
                metadata.guids(),
                metadata.getAllRelated(),
                includeNetworkRelated = forceDetailDataReload
            )
        } else {
            theBinding.bookDetailsRelatedContainer.visibility = View.GONE
            theBinding.bookDetailsRelatedSpinner.root.visibility = View.GONE
        }

        if (metadata is BookMetadata) {
            populateSongs(theBinding, metadata)
        } else {
            theBinding.bookDetailsSongsContainer.visibility = View.GONE
        }

        // POSITIONS
        bookPositions.get { it.requestUpdate(metadata.guid) }

        // RATINGS
        ratingsProvider.get {
            // The review count is hidden for items that are not yet published, even when the
            // resource flag enables it.
            val shouldShowReviewCount = showReviewCount && metadata.upcomingPublicationDate() == null
            val ratings = it.value

            val rating = ratings?.rating(metadata)
            // The click callback looks up the presenter at click time, so a presenter created
            // after this draw is still used.
            theBinding.booklibraryuiDetailCoverHeaderContainer.updateRateButton(shouldShowReviewCount, rating) {
                activity?.let { activity -> rateViewPresenter?.present(activity, rating?.userRating) }
            }
            if (shouldShowReviewCount) {
                theBinding.booklibraryuiDetailCoverHeaderContainer.updateReviewCount(rating?.summary)
            }
        }

        theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryContainer.visibility =
            if (downloadManagementOnlyViaBookActions) View.GONE else View.VISIBLE

        BookCoverOverlayHandler.updateCoverOverlay(
            metadata,
            theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiCoverOverlay.root,
            BookCoverOverlayProvider.Type.BOOK_DETAILS
        )

        // Refreshes the reading-list button if this view has one. The secondary button backgrounds
        // are set again on every redraw, which includes each colour update.
        readingListController?.update()
        theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        theBinding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryRateButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground

        updateTopBar(theBinding)

        updateDynamicViews()

        updateBackgroundCover(theBinding, metadata)
    }

    /**
     * With a transparent action bar, the scroll view is constrained to the parent top and the bar
     * is made transparent. Otherwise the scroll view starts below the bar, which gets the default
     * background colour.
     */
    private fun updateTopBar(binding: BooklibraryuiFragmentBookDetailsBinding) {
        val params = binding.booklibraryuiDetailScrollView.layoutParams as ConstraintLayout.LayoutParams
        if (hasTransparentActionBar) {
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            binding.booklibraryCustomActionBar.root.setBackgroundColor(Color.TRANSPARENT)
        } else {
            params.topToBottom = R.id.booklibrary_custom_action_bar
            binding.booklibraryCustomActionBar.root.setBackgroundColor(ColorProvider.defaultActionBarBackgroundColor)
        }
    }

    /**
     * Refreshes everything that depends on library entry state. It runs after each load or open
     * action and each loading event, using the entries found for the metadata's guids.
     */
    private fun updateDynamicViews() {
        val theBinding = binding ?: return
        val metadata = metadata ?: return

        val entries = libraryEntries(bookLibrary.get(), metadata)

        downloadProgressTracker.updateDownloadProgress(
            theBinding.booklibraryuiDetailCoverHeaderContainer,
            metadata,
            entries
        )
        setButtonStates(theBinding, metadata, entries)
        updateSecondaryButtons(theBinding, metadata, entries)
        // Pushes the entries and completion state to the most recently created actions menu, if
        // there is one.
        bookActionsMenuController?.run {
            readBooksListStore.get { store ->
                update(entries, metadata, isAnyCompleted(store.value, metadata.guids()))
            }
        }
    }

    /**
     * For each format, the button is disabled only while a download of that format runs and no
     * entry can present it yet. For example, while an audiobook downloads and nothing is
     * PRESENTABLE, Listen is disabled; it is enabled again as soon as any entry becomes
     * PRESENTABLE. Listeners are bound again on each call so that they capture the current
     * metadata.
     */
    private fun setButtonStates(binding: BooklibraryuiFragmentBookDetailsBinding, metadata: Metadata, libraryEntries: Map<Guid, BookLibraryEntry>) {

        val listenInProgress = libraryEntries.values.any { it.audiobookState == BookLibraryEntry.State.DOWNLOADING }
        val listenCanClick = libraryEntries.values.any { it.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.apply {
            setOnClickListener {
                // Book mode opens the whole audiobook; track mode opens the album at the track
                // given by the secondary guid.
                if (viewMode == ViewMode.BOOK) {
                    openAudiobook(metadata)
                } else {
                    this@BookDetailsFragment.secondaryGuid?.let { openAudiobook(it) }
                        ?: Log.warn { "Track id not available" }
                }
            }

            if (listenInProgress) {
                isEnabled = listenCanClick
            } else {
                isEnabled = true
            }
        }

        val readInProgress = libraryEntries.values.any { it.epubState == BookLibraryEntry.State.DOWNLOADING }
        val readCanClick = libraryEntries.values.any { it.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.apply {
            setOnClickListener {
                openEpub(metadata)
            }

            if (readInProgress) {
                isEnabled = readCanClick
            } else {
                isEnabled = true
            }
        }

        val editionInProgress = libraryEntries.values.any { it.editionState == BookLibraryEntry.State.DOWNLOADING }
        val editionCanClick = libraryEntries.values.any { it.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.apply {
            setOnClickListener {
                openEdition(metadata)
            }

            if (editionInProgress) {
                isEnabled = editionCanClick
            } else {
                isEnabled = true
            }
        }

        // The progress indicator is visible while any of the three formats is downloading;
        // INVISIBLE keeps its layout space.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryProgress.visibility =
            if (!listenInProgress && !readInProgress && !editionInProgress)
                View.INVISIBLE
            else
                View.VISIBLE
    }

    /**
     * Decides whether everything is downloaded, then sets the download button's click action, its
     * state and its label. The button is selected when everything is downloaded, and activated
     * with the cancel label while any entry is downloading; otherwise it is neither.
     */
    private fun updateSecondaryButtons(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ) {
        val supportedBooks: Collection<BookType> = when (metadata) {
            is SharedBookMetadata -> metadata.bookTypes
            is PodcastEpisode -> listOf(BookType.AUDIOBOOK)
            else -> emptyList()
        }

        // Combined metadata checks its audio and text parts separately, and a missing entry counts
        // as downloaded. The text part checks the EPUB if there is one, otherwise the edition,
        // otherwise it counts as downloaded. Any other metadata needs every entry to hold every
        // supported type, and an empty entry map gives true.
        val isDownloaded = if (metadata is CombinedBookMetadata) {
            val hasAudioDownloaded = metadata.audioLibraryEntry(libraryEntries)?.isDownloaded(listOf(BookType.AUDIOBOOK)) ?: true
            val hasTextDownloaded = libraryEntries[metadata.textMetadata.guid]?.let {
                if (metadata.textMetadata.hasEpub) {
                    it.isDownloaded(listOf(BookType.EPUB))
                } else if (metadata.textMetadata.hasEdition) {
                    it.isDownloaded(listOf(BookType.EDITION))
                } else {
                    true
                }
            } ?: true
            hasAudioDownloaded && hasTextDownloaded
        } else {
            libraryEntries.values.all { it.isDownloaded(supportedBooks) }
        }

        // The click does nothing when everything is downloaded. While anything is downloading it
        // stops every entry; otherwise it starts every format the metadata has. isDownloaded and
        // the entries are captured at bind time, so the click acts on the state from the last
        // refresh.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.setOnClickListener {
            if (isDownloaded)
                return@setOnClickListener
            if (libraryEntries.values.any { it.isAnythingDownloading() }) {
                libraryEntries.values.forEach {
                    bookLoadingController.stopLoading(it)
                }
                updateDynamicViews()
            } else {
                loadEpubIfAvailable(metadata)
                loadAudiobookIfAvailable(metadata)
                loadEditionIfAvailable(metadata)
            }
        }

        if (isDownloaded) {
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = true
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = false
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_download_selected)
        } else {
            if (libraryEntries.values.any { it.isAnythingDownloading() }) {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = true
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_cancel_download)
            } else {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated = false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text = resources.getString(R.string.booklibraryui_detail_secondary_download_unselected)
            }
        }
    }

    /**
     * Opens a track screen for the current album and passes the album's own kind, which coverInfo
     * uses to recognise playlist tracks.
     */
    private fun showDetailsForTrack(trackGuid: Guid) {
        val albumItem = metadata ?: return
        openFragmentInCurrentBookLibraryTab(createTrackDetailsFragment(albumItem.guid, trackGuid, albumItem.kind))
    }

    /**
     * Fills the song list only in book mode; in track mode it returns without changing the
     * container. An entry is fetched or created for the metadata, but only a player that already
     * exists on it is passed on, and the cover size comes from the fragment's current metadata.
     */
    private fun populateSongs(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: BookMetadata
    ) {
        // The song list is not shown in the track detail view
        if (viewMode == ViewMode.TRACK) {
            return
        }

        val domainMetadata = this@BookDetailsFragment.metadata ?: return
        val entry = bookLibrary.get()?.getOrCreateLibraryEntry(metadata)
        val audiobookPlayer = entry?.existingAudiobookPlayer()
        val (_, dimensions) = coverInfo(domainMetadata)
        val resources = resources ?: return
        val inflater = layoutInflater ?: return
        songListController.populateSongs(
            binding.bookDetailsSongsContainer,
            metadata,
            dimensions,
            resources,
            inflater,
            audiobookPlayer,
            coverInfoProvider.get()
        )
    }

    /**
     * Without a view the state is neither stored nor shown. With a view, updateViewsWithViewState
     * toggles the loading and error overlays, and null is passed as its second view.
     */
    private fun setViewState(viewState: ViewState) {
        val binding = binding ?: return
        this.viewState = viewState
        updateViewsWithViewState(
            viewState,
            null,
            binding.booklibraryuiBookDetailLoading.root,
            binding.booklibraryuiBookDetailLoadingError.root,
        )
    }

    /**
     * Its ordinal is stored in the arguments, so reordering the entries changes how existing
     * arguments are read.
     */
    enum class ViewMode {
        BOOK,
        TRACK
    }

    /**
     * Argument keys shared by the factories below and the argument getters above.
     */
    companion object {
        private const val BOOK_GUID_ARGUMENT = "itemguid"
        private const val SECONDARY_GUID_ARGUMENT = "secondaryguid"
        private const val MEDIA_KIND_ARGUMENT = "mediakind"
        private const val DETAIL_MODE_ARGUMENT = "detailmode"

        /**
         * Book-mode screen. The kind is stored only when given; without it, mediaKind reads 0 from
         * the bundle.
         */
        fun createBookDetailsFragment(guid: Guid, kind: MediaKind? = null): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(BOOK_GUID_ARGUMENT, guid)
                kind?.let { bundle.putInt(MEDIA_KIND_ARGUMENT, it.ordinal) }
                bundle.putInt(DETAIL_MODE_ARGUMENT, ViewMode.BOOK.ordinal)
                arguments = bundle
            }
        }

        /**
         * The episode goes under the item key and the podcast under the secondary key;
         * loadMetadata reads them back as the episode and podcast guids.
         */
        fun createPodcastDetailsFragment(podcastGuid: Guid, episodeGuid: Guid): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(BOOK_GUID_ARGUMENT, episodeGuid)
                bundle.putParcelable(SECONDARY_GUID_ARGUMENT, podcastGuid)
                bundle.putInt(MEDIA_KIND_ARGUMENT, MediaKind.PODCAST.ordinal)
                bundle.putInt(DETAIL_MODE_ARGUMENT, ViewMode.BOOK.ordinal)
                arguments = bundle
            }
        }

        /**
         * Track screen: the item key holds the album and the secondary key the track, whose guid
         * coverInfo, detailViewStrings, populateDetails and the Listen button use.
         */
        fun createTrackDetailsFragment(albumGuid: Guid, trackGuid: Guid, kind: MediaKind): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(BOOK_GUID_ARGUMENT, albumGuid)
                bundle.putParcelable(SECONDARY_GUID_ARGUMENT, trackGuid)
                bundle.putInt(MEDIA_KIND_ARGUMENT, kind.ordinal)
                bundle.putInt(DETAIL_MODE_ARGUMENT, ViewMode.TRACK.ordinal)
                arguments = bundle
            }
        }
    }
}
