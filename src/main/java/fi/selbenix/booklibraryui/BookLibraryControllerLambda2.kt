/*
 * Dispatches one-argument callbacks for three owners by classId. The captured object is the
 * receiving controller in each branch, and the argument type differs: a Tuple4, a List, or a Unit
 * event for News3000ListController.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.maggio.library.news.News3000ListController

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda2(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			// Only ids 0 and 1 are matched exactly. Any other value, for example 2 or 9, falls to
			// the News3000ListController branch.
			0 -> BookLibraryController.onTuple(captured as BookLibraryController, p1 as Tuple4<*, *, *, *>)
			1 -> LibraryFilterController.onList(captured as LibraryFilterController, p1 as List<*>)
			else -> News3000ListController.onUnitEvent(captured as News3000ListController, p1 as Unit)
		}
	}
}
