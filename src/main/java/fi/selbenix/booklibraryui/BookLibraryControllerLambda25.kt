/*
 * Routes a state update to its owner. With classId 0, a CompositionAvailability goes to the
 * captured BookLibraryController, and with any other id an AudiobookAudioPlayer.PlaybackStateInfo
 * goes to the captured AudiobookPlayerService.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda25(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			0 -> BookLibraryController.onCompositionAvailability(captured as BookLibraryController, p1 as AppContentDownload.CompositionAvailability)
			else -> AudiobookPlayerService.onPlaybackStateChanged(captured as AudiobookPlayerService, p1 as AudiobookAudioPlayer.PlaybackStateInfo)
		}
	}
}
