package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

/** What a news list shows: the spinner, the loading-failed text, or the list of [newsFeed]. */
class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        /** A loaded feed; a null feed is an empty list (e.g. no search made). */
        @JvmStatic
        fun newLoadedViewModel(feed: NewsFeed?) = ViewModel(false, false, true, feed)

        /** Loading, with or without the spinner; the last feed, if any, stays in the list. */
        @JvmStatic
        fun newLoadingViewModel(showProgressBar: Boolean, feed: NewsFeed? = null) =
            ViewModel(showProgressBar, false, feed != null, feed)

        /** Loading failed and there is no feed to show. */
        @JvmStatic
        fun newLoadingFailedViewModel() = ViewModel(false, true, false, null)
    }
}
