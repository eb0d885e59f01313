/*
 * Two callbacks share one class. Id 0 pairs a captured List with an AppContentProvider, and any
 * other id publishes an Optional into a captured PublishSubject. BookLibraryControllerLambda46
 * casts its wrapped function to this type.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.subjects.PublishSubject

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda45(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			// The Optional branch needs captured to be a PublishSubject, while branch 0 needs a
			// List.
			0 -> BookLibraryController.withAppContentProvider(captured as List<*>, p1 as AppContentProvider)
			else -> BookMetadataProvider.publishOptional(captured as PublishSubject<*>, p1 as Optional<*>)
		}
	}
}
