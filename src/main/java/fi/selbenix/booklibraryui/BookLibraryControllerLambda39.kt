/*
 * Two callbacks share one class. classId 0 logs a Triple through the captured BooksMultiAnalytics,
 * and any other id sends a Unit event to the captured LocalItemStore.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.booklibraryui.library.LocalItemStore

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda39(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.logAnalyticsTriple(captured as BooksMultiAnalytics, p1 as Triple<*, *, *>)
			else -> LocalItemStore.onStoreEvent(captured as LocalItemStore, p1 as Unit)
		}
	}
}
