/*
 * Forwards one argument to one of three targets chosen by classId. Ids 0 and 1 call
 * BookLibraryController and FilterSelectorFragment, and any other id passes the captured
 * two-argument function and the incoming Optional to invokeWithOptional.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterSelectorFragment
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.invokeWithOptional

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda15(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		// Each branch casts for its own target, so giving a Filter to branch 0 throws
		// ClassCastException.
		return when (classId) {
			0 -> BookLibraryController.onBookMetadataProvider(captured as List<*>, p1 as BookMetadataProvider)
			1 -> FilterSelectorFragment.onFilterSelected(captured as FilterSelectorFragment, p1 as Filter)
			else -> invokeWithOptional(captured as Function2<*, *, *>, p1 as Optional<*>)
		}
	}
}
