/*
 * Holds two captured values and uses classId to pick how they pair with the argument. In the
 * constructor, classId sits between captured and extra, unlike the other classes here where it
 * comes first.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.ListeningBehavior
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import java.net.URL

// Shared lambda class with two captured values; classId selects which lambda body runs.
public class BookLibraryControllerLambda30(@JvmField val captured: Any?, @JvmField val classId: Int, @JvmField val extra: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			// Branch 0 expects captured to be a URL and extra the owning BookLibraryController,
			// and resolves a BookLibrary for that URL.
			0 -> {
				val library = p1 as BookLibrary
				BookLibraryController.onLibraryForUrl(captured as URL, extra as BookLibraryController, library)
			}
			else -> {
				// Here captured must be an Activity and extra an AudiobookPlayer, matched with the
				// incoming ListeningBehavior.
				val behavior = p1 as ListeningBehavior
				ListeningPositionController.onListeningBehavior(captured as Activity, extra as AudiobookPlayer, behavior)
			}
		}
	}
}
