/*
 * Forwards a collection to the captured owner. classId 0 gives any Collection to a
 * BookLibraryController, and any other id requires a Set for a NewsArticleFragment.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.maggio.library.news.NewsArticleFragment

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda43(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.onCollection(captured as BookLibraryController, p1 as Collection<*>)
			else -> NewsArticleFragment.onSet(captured as NewsArticleFragment, p1 as Set<*>)
		}
	}
}
