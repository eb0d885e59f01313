package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator

/**
 * Turns a feed provider's loads into [ViewModel]s for a news list: loading at start (the stored
 * feed first, then the network), the feed when one arrives, and on a failed load the last feed
 * if there is one (the cached state) or else the loading-failed view. While
 * [remoteDataUpdateCoordinator] reports an app-wide refresh, its own spinner stands for the list's.
 */
class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProvider,
    private val listener: Listener,
    showProgressBar: Boolean,
    remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator? = null,
) : NewsFeedProvider.NewsFeedUpdateListener {

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    private var latestFeed: NewsFeed? = newsFeedProvider.feed

    init {
        newsFeedProvider.addListener(this)
        val progressBarShown = showProgressBar && remoteDataUpdateCoordinator?.isUpdating != true
        listener.onViewModelUpdate(ViewModel.newLoadingViewModel(progressBarShown, latestFeed))
        if (latestFeed == null) {
            newsFeedProvider.preload()
        }
        newsFeedProvider.update()
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        if (feed != null) {
            latestFeed = feed
            listener.onViewModelUpdate(ViewModel.newLoadedViewModel(feed))
        } else {
            val cached = latestFeed
            listener.onViewModelUpdate(
                if (cached != null) ViewModel.newLoadedViewModel(cached) else ViewModel.newLoadingFailedViewModel()
            )
        }
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }
}
