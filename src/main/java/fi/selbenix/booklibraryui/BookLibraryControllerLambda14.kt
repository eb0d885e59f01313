/*
 * Supplies Log.LogMessage text that one of two static formatters builds from the captured value.
 */
package fi.selbenix.booklibraryui

import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivityAudiobookPlayerListener
import fi.selbenix.common.Log

// Shared log message class; classId selects which message is built.
public class BookLibraryControllerLambda14(@JvmField val classId: Int, @JvmField val captured: Any?) : Log.LogMessage {

	override fun message(): String {
		return when (classId) {
			// classId 0 formats a List. Any other id, such as 1 or 7, treats the captured value as
			// a PlaybackStateCompat.
			0 -> BookLibraryController.listLogMessage(captured as List<*>)
			else -> AudiobookPlayerActivityAudiobookPlayerListener.playbackStateLogMessage(captured as PlaybackStateCompat)
		}
	}
}
