/*
 * Two callbacks share one class. classId 0 pairs the captured List with an incoming Optional for
 * BookLibraryController, and any other id sends a Unit event to the captured
 * FilterSelectorFragment.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.FilterSelectorFragment
import fi.selbenix.common.Optional

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda16(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.withListOptional(captured as List<*>, p1 as Optional<*>)
			else -> FilterSelectorFragment.onFilterEvent(captured as FilterSelectorFragment, p1 as Unit)
		}
	}
}
