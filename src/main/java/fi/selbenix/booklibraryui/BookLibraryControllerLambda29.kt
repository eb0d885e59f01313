/*
 * Forwards an argument to the captured controller. classId 0 gives a Boolean to a
 * BookLibraryController, and any other id gives a List to a News3000ListController.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.maggio.library.news.News3000ListController

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda29(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.onBooleanValue(captured as BookLibraryController, p1 as Boolean)
			else -> News3000ListController.onList(captured as News3000ListController, p1 as List<*>)
		}
	}
}
