/*
 * Routes by lambdaId. When lambdaId is 0, it passes the target fragment and a Collection to
 * BookDetailsFragment.reportFullBookProgressForCollection. Any other value passes the target
 * LocalNewsFeedInteractor and a NewsFeed to LocalNewsFeedInteractor.fetchNewsFeedsForFeed.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.maggio.library.localnews.LocalNewsFeedInteractor
import fi.selbenix.maggio.library.news.NewsFeed

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda61(val lambdaId: Int, val target: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (lambdaId) {
            0 -> BookDetailsFragment.reportFullBookProgressForCollection(target as BookDetailsFragment, p1 as Collection<*>)
            else -> LocalNewsFeedInteractor.fetchNewsFeedsForFeed(target as LocalNewsFeedInteractor, p1 as NewsFeed)
        }
    }
}
