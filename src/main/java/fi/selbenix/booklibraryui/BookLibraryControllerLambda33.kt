/*
 * Sends one argument to the captured controller. classId 0 delivers a Unit event to a
 * BookLibraryController, and any other id delivers a String to a News3000ListController.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.maggio.library.news.News3000ListController

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda33(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.onEvent(captured as BookLibraryController, p1 as Unit)
			else -> News3000ListController.onString(captured as News3000ListController, p1 as String)
		}
	}
}
