/*
 * Three callbacks share one class and are chosen by classId. Id 0 pairs a captured URL with an
 * incoming Optional, id 1 feeds a PlaybackStateInfo to the captured AudiobookPlayerService, and
 * any other id applies a Boolean to a captured ViewGroup.
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.ui.applyToViewGroup
import java.net.URL

// Shared lambda class; classId selects which lambda body runs.
public class BookLibraryControllerLambda26(@JvmField val classId: Int, @JvmField val captured: Any?) : Function1<Any?, Any?> {

	override fun invoke(p1: Any?): Any? {
		return when (classId) {
			// The meaning of captured changes with classId, so building this with id 0 and a
			// ViewGroup fails only when invoke runs.
			0 -> BookLibraryController.withUrl(captured as URL, p1 as Optional<*>)
			1 -> AudiobookPlayerService.updatePlaybackState(captured as AudiobookPlayerService, p1 as AudiobookAudioPlayer.PlaybackStateInfo)
			else -> applyToViewGroup(captured as ViewGroup, p1 as Boolean)
		}
	}
}
