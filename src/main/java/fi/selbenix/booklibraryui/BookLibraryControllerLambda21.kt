/*
 * Holds no captured value, only classId. Id 0 maps a BookLibrary through
 * BookLibraryController.mapLibrary, and any other id hands a Boolean to
 * News3000ListController.onBoolean.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.maggio.library.news.News3000ListController

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda21(@JvmField val classId: Int) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.mapLibrary(p1 as BookLibrary)
			else -> News3000ListController.onBoolean(p1 as Boolean)
		}
	}
}
