/*
 * Supplies log text from BookLibraryController.noticeMessage, capturing nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

public class BookLibraryControllerLambda47 : Log.LogMessage {

	override fun message(): String {
		return BookLibraryController.noticeMessage()
	}
}
