package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an Rx function; classId selects the adapter.
public class BookLibraryControllerLambda46(@JvmField val function: Function1<Any?, Any?>, @JvmField val classId: Int) : Function<Any?, Any?> {

	override fun apply(t: Any?): Any? {
		return when (classId) {
			// Both branches require function to be a BookLibraryControllerLambda45. Any other
			// Function1 throws ClassCastException before either mapper runs.
			0 -> BookLibraryController.applyProviderMapper(function as BookLibraryControllerLambda45, t)
			else -> BookMetadataProvider.applyMapper(function as BookLibraryControllerLambda45, t)
		}
	}
}
