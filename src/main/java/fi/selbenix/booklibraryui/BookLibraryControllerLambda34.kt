/*
 * Three callbacks share one class. Ids 0 and 1 pass a Unit signal to the captured
 * BookLibraryController or AudiobookPlayerService, and any other id passes a Boolean flag with the
 * captured LocalItem to LocalItemStore.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibraryui.library.LocalItem
import fi.selbenix.booklibraryui.library.LocalItemStore

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda34(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.onSignal(captured as BookLibraryController, p1 as Unit)
			1 -> AudiobookPlayerService.onServiceEvent(captured as AudiobookPlayerService, p1 as Unit)
			else -> LocalItemStore.onItemFlag(captured as LocalItem, p1 as Boolean)
		}
	}
}
