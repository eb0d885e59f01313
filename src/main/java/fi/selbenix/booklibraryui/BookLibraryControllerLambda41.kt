/*
 * Joins three incoming values, an Optional, an AppContentProvider and BookPositions, with a
 * captured Context, ReadingListController and LastAccessedStore, and hands all six to
 * BookLibraryController.combineContent.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

public class BookLibraryControllerLambda41(
	@JvmField val context: Context,
	@JvmField val readingListController: ReadingListController,
	@JvmField val lastAccessedStore: LastAccessedStore
) : Function3<Any?, Any?, Any?, Any?> {

	/**
	 * Argument order is fixed, and a value in the wrong slot throws ClassCastException.
	 */
	override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
		val optional = p1 as Optional<*>
		val provider = p2 as AppContentProvider
		val positions = p3 as BookPositions
		val controller = readingListController
		val store = lastAccessedStore
		// Captured values come first in the call, then the three arguments in their incoming
		// order.
		return BookLibraryController.combineContent(context, controller, store, optional, provider, positions)
	}
}
