/*
 * Passes each BookLibrary it receives to BookLibraryController.onLibraryUpdate, capturing nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

public class BookLibraryControllerLambda4 : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return BookLibraryController.onLibraryUpdate(p1 as BookLibrary)
	}
}
