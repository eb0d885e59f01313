/*
 * Shows one podcast's episodes in a list and keeps that list in step with the podcast feed, the
 * audiobook player, the read-books store and book loading events. The podcast id comes from the
 * fragment arguments that createPodcastFragment sets. updateFeed subscribes to the podcast
 * provider, and each Podcast it emits goes to onPodcastUpdated, which rebuilds the view model
 * through updateView and restarts a coroutine that watches loading events for this podcast. A
 * cover click either brings up the running player or asks the loading controller to open the
 * episode, keeping it in pendingOpenPodcast until a matching loading event arrives. View
 * references are created in onCreateView and cleared in onDestroyView, while disposeBag is cleared
 * there and disposed only in onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.booklibraryui.adapters.PodcastAdapter
import fi.selbenix.booklibraryui.adapters.PodcastListEvent
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPodcastBinding
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry.LoadingEvent
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PodcastFragment : ActionBarUpdatingFragment(), PlayerEventListener {
    /**
     * Read from a boolean resource, and false while detached from a context. It decides two
     * things: which loading events count (the podcast guid or the episode guids), and what a cover
     * click opens (the whole series with a start position, or a single episode).
     */
    private val continuousPodcastPlaybackEnabled: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback) ?: false

    private var binding: BooklibraryuiFragmentPodcastBinding? = null

    private var listView: RecyclerView? = null
    private var listAdapter: PodcastAdapter? = null

    private var viewModel: PodcastViewModel? = null

    private var loadingStateListenerJob: Job? = null
    private var podcast: Podcast? = null
    /**
     * Set when an episode or series is asked to open, then consumed by the first matching
     * LoadCompleted or ChangedPresentationState event and nulled there, so a later event cannot
     * open it again.
     */
    private var pendingOpenPodcast: Metadata? = null

    /**
     * Kept apart from disposeBag so that updateFeed can replace the feed subscription without
     * dropping the adapter and store subscriptions.
     */
    private var podcastFeedDisposable: Disposable? = null
    private val podcastProvider = Provider.podcastProvider
    private val bookLibrary = Provider.bookLibrary
    private val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> = Provider.readBooksListStore
    private val bookLoadingController: BookLoadingController
        get() = Provider.bookLoadingController

    private val disposeBag = CompositeDisposable()
    /**
     * Outlives the view, so a recreated view can start in the last known state instead of LOADING.
     */
    private var viewState = ViewState.LOADING

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override val actionBarTitle: String? get() = null
    override val actionBarId: Int? get() = R.id.booklibraryui_navigation_podcast

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val thisBinding = BooklibraryuiFragmentPodcastBinding.inflate(inflater, container, false).also { binding = it }

        val listAdapter = PodcastAdapter(inflater).also { listAdapter ->
            listAdapter.setViewModel(viewModel)
            // Goes into disposeBag, which onDestroyView clears, so each view gets exactly one
            // listener subscription.
            listAdapter.listener.subscribeBy(onNext = { event ->
                onListenerEvent(event)
            }).disposeIn(disposeBag)
        }
        this.listAdapter = listAdapter

        thisBinding.booklibraryuiPodcastRecyclerView.also { listView ->
            listView.layoutManager = LinearLayoutManager(listView.context)
            listView.adapter = listAdapter
            this.listView = listView
        }

        return thisBinding.root
    }

    override fun onDestroy() {
        // Only here is the bag disposed; onDestroyView uses clear so that the bag stays usable for
        // the next view.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        binding = null

        // Pairs with the add in onViewCreated, so player callbacks reach this fragment only while
        // it has a view.
        bookLibrary.get()?.removeAudiobookPlayerEventListener(this)

        listView = null
        listAdapter = null

        podcastFeedDisposable?.dispose()
        podcastFeedDisposable = null
        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // Player changes are ignored until the first podcast arrives. The player is passed
        // straight through, so updateView skips its own episode check.
        val podcast = podcast ?: return
        updateView(podcast, audiobookPlayer)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bookLibrary.get()?.addAudiobookPlayerEventListener(this)

        // Redraws whenever the store reports a change; before any podcast has arrived there is
        // nothing to redraw.
        readBooksListStore.single.toObservable().switchMap {
            // With a store, startWith gives one redraw at once and then one per change. Without a
            // store, a single Unit still draws once. switchMap drops the old store's change stream
            // when a new one is emitted.
            it.value?.didChange?.startWith(Unit) ?: Observable.just(Unit)
        }.observeOn(UiScheduler.scheduler).subscribeBy(onNext = {
            podcast?.also { podcast ->
                updateView(podcast)
            }
        }).disposeIn(disposeBag)

        // Reapplies the state kept from an earlier view, such as CONTENT, so the right panel shows
        // before the feed emits.
        setViewState(viewState)
        updateFeed()
    }

    // Updating feed state

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Reloads the feed on every library change.
        updateFeed()
    }

    private fun updateFeed() {
        // Without a podcast id argument nothing is loaded, and the view stays in its current
        // state, which is LOADING at first.
        val podcastId = podcastId ?: return
        // Drops the previous feed subscription so that only one is active at a time.
        podcastFeedDisposable?.dispose()
        podcastFeedDisposable = podcastProvider.single.toObservable()
            .flatMap { podcastProvider ->
                val podcast = podcastProvider.value?.podcast(podcastId)
                // If the provider has no value, or it returns null for this id, the stream ends
                // with an error, which handleFeedError logs.
                if (podcast != null) {
                    podcast
                } else {
                    throw Error("Podcast provider not set")
                }
            }
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = { handleFeedError(it) },
                onNext = { podcast ->
                    onPodcastUpdated(podcast)
                },
            )
    }

    private fun onPodcastUpdated(podcast: Podcast) {
        updateView(podcast)

        this.podcast = podcast

        // Cancelling first ensures the filter uses the newest podcast's episode list. The job runs
        // in the view lifecycle scope, so it also ends when the view is destroyed.
        loadingStateListenerJob?.cancel()
        loadingStateListenerJob =
            bookLoadingController.getLoadingEvents()
                // Only events for entries belonging to this podcast
                .filter { event ->
                    val entryGuid = event.bookLibraryEntry.guid
                    if (continuousPodcastPlaybackEnabled) {
                        // In continuous mode the loaded entry is the whole series, known by the
                        // podcast guid; otherwise each episode is its own entry.
                        entryGuid == podcast.guid
                    } else {
                        podcast.episodes?.any { it.guid == entryGuid } == true
                    }
                }
                .onEach { event ->
                    handleLoadingEvent(event)
                }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun handleFeedError(error: Throwable) {
        Log.error(error)

        // The error panel is shown only if nothing has been displayed yet; once a view model
        // exists, the old content stays visible on error.
        if (viewModel == null) {
            setViewState(ViewState.ERROR)
        }
    }

    private fun updateView(podcast: Podcast, player: AudiobookPlayer? = null) {
        val bookLibrary = bookLibrary.get() ?: return

        var currentPlayer = player
        // With no player passed in, the library's player is used only if its current TOC entry is
        // an episode of this podcast. Otherwise it stays null, so a different book's playback does
        // not mark any episode as playing.
        if (currentPlayer == null) {
            currentPlayer = bookLibrary.getAudiobookPlayer()?.takeIf { currentPlayer ->
                podcast.episodes?.any { podcastEpisode ->
                    podcastEpisode.guid == currentPlayer.currentTocEntry?.guid
                } == true
            }
        }

        val readBooksListStore = readBooksListStore.get()?.value
        val viewModel = PodcastViewModel.from(podcast, currentPlayer, readBooksListStore)
        // Compared with equals, so an equal view model leaves the adapter alone instead of
        // redrawing the whole list on every emission.
        if (viewModel != this.viewModel) {
            this.viewModel = viewModel
            // The first built view model switches the state from LOADING or ERROR to CONTENT.
            viewState = ViewState.CONTENT
            listAdapter?.setViewModel(viewModel)
            listAdapter?.notifyDataSetChanged()
        }

        setViewState(viewState)
    }

    private fun handleLoadingEvent(loadingEvent: LoadingEvent) {
        when (loadingEvent) {
            is LoadingEvent.LoadCompleted,
            is LoadingEvent.ChangedPresentationState,
            ->
                pendingOpenPodcast?.also { pendingPodcast ->
                    pendingOpenPodcast = null
                    // The pending metadata is handed over together with the event's entry and
                    // type, so the controller can open what was loaded.
                    bookLoadingController.startOpeningBookIfPending(
                        bookLibraryEntry = loadingEvent.bookLibraryEntry,
                        metadata = pendingPodcast,
                        type = loadingEvent.type,
                        activity = activity,
                    )
                }

            is LoadingEvent.LoadWillStart,
            is LoadingEvent.LoadDidStart,
            is LoadingEvent.LoadFailed,
            is LoadingEvent.LoadStartFailed,
            is LoadingEvent.DownloadProgress,
            is LoadingEvent.LoadStopped,
            -> Unit // Not interested
        }
    }

    // UI events

    private fun onListenerEvent(event: PodcastListEvent) {
        // Without an id, a library or an attached context, the event is dropped.
        val podcastId = podcastId ?: return
        val bookLibrary = bookLibrary.get() ?: return
        val context = context ?: return

        when (event) {
            is PodcastListEvent.ItemCoverClicked -> {
                val player = bookLibrary.getAudiobookPlayer()
                // If the clicked episode is the one the player already has, its player activity is
                // opened instead of loading again. A missing player gives a null guid and falls
                // through to else.
                when (player?.currentTocEntry?.guid) {
                    event.episode.guid -> {
                        val intent = player.audiobook.intentForPlayerActivity(context, null)
                        if (intent != null) {
                            context.startActivity(intent)
                        }
                    }

                    else -> {
                        val (metadata, playerOpenOptions) =
                            if (continuousPodcastPlaybackEnabled) {
                                // In continuous mode, a click that comes before any podcast has
                                // arrived is ignored.
                                val podcast = podcast ?: return

                                PodcastSeriesMetadata(podcast).let { series ->
                                    val position = Position(
                                        series.episodes.indexOf(event.episode),
                                        0L,
                                        0.0,
                                    )

                                    series to position
                                }
                            } else {
                                event.episode to null
                            }

                        // Stored before openAudiobook is called, so that a loading event for this
                        // open finds it set.
                        pendingOpenPodcast = metadata

                        bookLoadingController.openAudiobook(
                            metadata = metadata,
                            activity = activity,
                            startPosition = playerOpenOptions,
                        )
                    }
                }
            }

            is PodcastListEvent.ItemClicked -> openFragmentInCurrentBookLibraryTab(
                fragment = BookDetailsFragment.createPodcastDetailsFragment(
                    podcastGuid = podcastId,
                    episodeGuid = event.episodeGuid,
                ),
            )
        }
    }

    // Misc

    private fun setViewState(viewState: ViewState) {
        // Without a view this does nothing, and the new state is not recorded either.
        val binding = binding ?: return

        this.viewState = viewState

        updateViewsWithViewState(
            viewState,
            binding.booklibraryuiPodcastRecyclerView,
            binding.booklibraryuiLibraryLoading.root,
            binding.booklibraryuiLibraryLoadingError.root,
        )
    }

    private val podcastId: Guid?
        get() {
            val arguments = arguments ?: return null
            // From API 33 on, the typed getParcelable is used. Older versions use the untyped call
            // with a safe cast, which yields null for a value of another type.
            return if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable(KEY_PODCAST_ID, Guid::class.java)
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<Parcelable>(KEY_PODCAST_ID) as? Guid
            }
        }

    companion object {
        const val KEY_PODCAST_ID = "podcastId"
        const val KEY_TITLE = "title"

        /**
         * Stores the id under KEY_PODCAST_ID, the key that podcastId reads back.
         */
        fun createPodcastFragment(title: String?, podcastId: Guid): PodcastFragment = PodcastFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putParcelable(KEY_PODCAST_ID, podcastId)
            }
        }
    }
}
