/*
 * Bridges a one-argument callback to one of two static handlers: lambdaId 0 forwards to
 * BookDetailsFragment.reportFullBookProgressOnMetadata, and every other value forwards to
 * PlaylistsAudiobooksGateway.updateAudiobookPlaylistsOnAudiobooks.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.metadata.MetadataResult
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.Serializable
import kotlin.jvm.internal.Ref

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda12(val target: Any, val captured: Serializable, val extra: Any, val lambdaId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Each field is cast to the type its branch needs, so an instance whose fields do not
        // match its lambdaId makes a cast throw. A null p1 also makes a cast throw.
        return when (lambdaId) {
            0 -> BookDetailsFragment.reportFullBookProgressOnMetadata(target as BookDetailsFragment, captured as Ref.ObjectRef<*>, extra as SingleSubject<*>, p1 as MetadataResult)
            else -> PlaylistsAudiobooksGateway.updateAudiobookPlaylistsOnAudiobooks(target as PlaylistsAudiobooksGateway, captured as PlaylistResponse, extra as Audiobook, p1 as List<*>)
        }
    }
}
