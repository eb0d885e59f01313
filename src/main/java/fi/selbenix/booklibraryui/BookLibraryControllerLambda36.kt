/*
 * Converts an incoming Optional through BookLibraryController.fromOptional; nothing is captured.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

public class BookLibraryControllerLambda36 : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return BookLibraryController.fromOptional(p1 as Optional<*>)
	}
}
