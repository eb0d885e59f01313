/*
 * Supplies log text from BookLibraryController.statusMessage, capturing nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

public class BookLibraryControllerLambda40 : Log.LogMessage {

	override fun message(): String {
		return BookLibraryController.statusMessage()
	}
}
