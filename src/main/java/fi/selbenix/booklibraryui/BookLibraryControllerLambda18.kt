/*
 * Forwards each Boolean, with the held controller, to BookLibraryController.onToggle.
 */
package fi.selbenix.booklibraryui

public class BookLibraryControllerLambda18(@JvmField val controller: BookLibraryController) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return BookLibraryController.onToggle(controller, p1 as Boolean)
	}
}
