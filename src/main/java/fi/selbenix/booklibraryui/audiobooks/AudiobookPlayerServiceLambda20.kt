/*
 * Dispatches on classId: 0 hands the captured service and a playback state to
 * handlePlaybackStateInfo, and any other value casts captured to a list and calls
 * createForProvider with a content provider.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider

class AudiobookPlayerServiceLambda20(
    private val classId: Int,
    private val captured: Any
) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        return when (classId) {
            0 -> AudiobookPlayerService.handlePlaybackStateInfo(captured as AudiobookPlayerService, p0 as AudiobookAudioPlayer.`PlaybackStateInfo`)
            else -> CompositionViewModelProvider.createForProvider(captured as List<*>, p0 as AppContentProvider)
        }
    }
}
