/*
 * Lets two unrelated callbacks share one class. classId 0 passes the captured Map and an
 * EditionsEventLogger to BookLibraryController, and every other id passes the captured
 * FilterRadioGroupSelectorController and a Unit event on.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda0(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			// Both casts run on each call, so a captured value or argument of the wrong type
			// throws ClassCastException here and not when the object is built.
			0 -> BookLibraryController.withEditionsEventLogger(captured as Map<*, *>, p1 as EditionsEventLogger)
			else -> FilterRadioGroupSelectorController.onSelectionEvent(captured as FilterRadioGroupSelectorController, p1 as Unit)
		}
	}
}
