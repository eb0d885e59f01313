package fi.selbenix.booklibraryui

import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an Rx function; classId selects the adapter.
public class BookLibraryControllerLambda22(@JvmField val function: Function1<Any?, Any?>, @JvmField val classId: Int) : Function<Any?, Any?> {

	override fun apply(t: Any?): Any? {
		return when (classId) {
			// Branch 0 requires function to be a BookLibraryControllerLambda21. Other classIds
			// pass it on without any cast.
			0 -> BookLibraryController.applyLibraryMapper(function as BookLibraryControllerLambda21, t)
			else -> News3000ListController.applyFunction(t, function)
		}
	}
}
